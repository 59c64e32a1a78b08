/*
 * Fills a schedule view from an AccessSchedules object. Each day label, holidays included, turns
 * white when the schedule enables that day and black otherwise, and the time range and name are
 * written into their TextViews.
 */
package com.gardera.ineltec.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.gardera.MySafety.R;
import com.gardera.ineltec.vo.AccessSchedules;
import com.gardera.ineltec.vo.DayType;

public class TimeShiftUtils {

    public void populateAccessSchedulesView(View v, Context context, AccessSchedules schedule) {
        this.checkDay(DayType.SUNDAY, schedule, v.findViewById(R.id.tvDiasSunday));
        this.checkDay(DayType.MONDAY, schedule, v.findViewById(R.id.tvDiasMonday));
        this.checkDay(DayType.TUESDAY, schedule, v.findViewById(R.id.tvDiasTuesday));
        this.checkDay(DayType.WEDNESDAY, schedule, v.findViewById(R.id.tvDiasWednesday));
        this.checkDay(DayType.THURSDAY, schedule, v.findViewById(R.id.tvDiasThursday));
        this.checkDay(DayType.FRIDAY, schedule, v.findViewById(R.id.tvDiasFriday));
        this.checkDay(DayType.SATURDAY, schedule, v.findViewById(R.id.tvDiasSaturday));
        this.checkDay(DayType.HOLIDAY, schedule, v.findViewById(R.id.tvDiasHoliday));

        // Times arrive as digit strings that are split after the second character, so "0830"
        // becomes "08:30"; a string shorter than two characters throws
        // StringIndexOutOfBoundsException.
        String sEnd = schedule.getEndTime().substring(0, 2) + ":" + schedule.getEndTime().substring(2);
        String sStart = schedule.getStartTime().substring(0, 2) + ":" + schedule.getStartTime().substring(2);
        TextView tvHorario = (TextView) v.findViewById(R.id.tvHorario);
        // The time_shift_time format receives the start time first and the end time second.
        tvHorario.setText(context.getString(R.string.time_shift_time, sStart, sEnd));
        ((TextView) v.findViewById(R.id.tvName)).setText(schedule.getName());
    }

    public void checkDay(DayType day, AccessSchedules schedule, View v) {
        // The passed view is cast to TextView, so each looked-up id must name a TextView.
        if (schedule.isDayEnabled(day)) {
            ((TextView) v).setTextColor(Color.WHITE);
        } else {
            ((TextView) v).setTextColor(Color.parseColor("#000000"));
        }
    }
}
