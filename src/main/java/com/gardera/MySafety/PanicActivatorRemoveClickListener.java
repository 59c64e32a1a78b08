/*
 * Removes a panic activator after confirmation. It marks the activator deleted, saves it, reloads
 * the list with only undeleted rows, and then flags MySafety for sync.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.database.Cursor;

import com.gardera.ineltec.vo.PanicActivator;

class PanicActivatorRemoveClickListener implements DialogInterface.OnClickListener {
    final PanicActivatorItemClickListener listener;
    private final int position;

    PanicActivatorRemoveClickListener(PanicActivatorItemClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The row is read before the cursor is replaced, because position refers to the current
        // cursor.
        PanicActivator panicActivator = new PanicActivator((Cursor) listener.fragment.adapter.getItem(position));
        panicActivator.setRemoved();
        listener.fragment.dbFacade.persistPanicActivator(panicActivator, false);
        // Reopens the database if it was closed, so the query below can run.
        if(!listener.fragment.database.isOpen())listener.fragment.database = listener.fragment.dbFacade.getReadableDatabase();
        // The _deleted = 0 filter drops the row just marked removed from the list.
        Cursor cursor = listener.fragment.database.query("Panic_Activator", null,
                "_deleted = 0", null, null, null, null);
        listener.fragment.adapter.changeCursor(cursor);
        listener.fragment.adapter.notifyDataSetChanged();
        listener.fragment.utils.setSyncMySafety();
    }
}
