/*
 * Builds one TicketFragment per ticket for a swipeable ticket detail pager. Each fragment gets the
 * ticket's JSON, its 1-based number, the total, the event JSON and whether to animate.
 */
package com.lansalia.joinnus.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lansalia.joinnus.TicketFragment;
import com.lansalia.joinnus.beans.TicketBE;

import java.util.List;

public class TicketDetalleAdapter extends FragmentStatePagerAdapter {


    private List<TicketBE> lstTickets;
    private String jsonActivity;
    private boolean vaAnimar;

    public TicketDetalleAdapter(FragmentManager fm, List<TicketBE> lstTickets, String jsonActivity, boolean vaAnimar) {
        super(fm);
        this.vaAnimar = vaAnimar;
        this.lstTickets = lstTickets;
        this.jsonActivity = jsonActivity;
    }

    @Override
    public Fragment getItem(int position) {

        // A new fragment is created on each call, since the state adapter may destroy pages and
        // ask for them again.
        Bundle bundleBase = new Bundle();
        bundleBase.putString("ticketHijo", lstTickets.get(position).getFormaJson());
        // Position 0 becomes ticket 1, so the fragment can show "1 of N".
        bundleBase.putInt("nroTicket", (position + 1));
        bundleBase.putInt("totalTickets", lstTickets.size());
        bundleBase.putString("evento", jsonActivity);
        bundleBase.putBoolean("animacion", vaAnimar);

        TicketFragment fragNuevo = TicketFragment.NewInstance(bundleBase);

        return fragNuevo;
    }

    @Override
    public int getCount() {
        return lstTickets.size();
    }
}
