/*
 * Confirms removal of one schedule from the profile. The database row is deleted only when the
 * fragment has an access id, while the in-memory list, its adapter and the hosting activity are
 * updated in every case.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class RemoveScheduleListener implements DialogInterface.OnClickListener {
	private final int position;
	private final long profileId;
final AssociatedSchedulesItemClickListener owner;
	RemoveScheduleListener(AssociatedSchedulesItemClickListener owner,long profileId,int position) {
		this.owner = owner;
		this.profileId = profileId;
		this.position = position;
	}
	@Override
    public void onClick(DialogInterface dialog, int which) {
    			// With accessId -1 the database is skipped and only the in-memory list changes.
    			if (owner.associatedSchedulesFrag.accessId!=-1)
    				owner.associatedSchedulesFrag.dbFacade.removeScheduleFromProfile(profileId, owner.associatedSchedulesFrag.accessId,false);				
    			// position is not re-checked, so it must still index the same schedule as when the
    			// dialog was built.
    			owner.associatedSchedulesFrag.schedules.remove(position);
    			owner.associatedSchedulesFrag.adapter.notifyDataSetChanged();
    			((AccessProfileFragment) owner.associatedSchedulesFrag.getActivity()).setAssocietedSchedules(owner.associatedSchedulesFrag.schedules);
    }
}
