/*
 * Hosts the events tabs: a ViewPager of the all, today and tomorrow event fragments, bound to a
 * TabLayout. A menu button opens MainActivity's navigation drawer, and a search button logs an
 * Answers search event and opens BusquedaActivity. onCreate reads the session user id from shared
 * preferences, and onStart checks connectivity and initializes Fabric with Crashlytics.
 */
package com.lansalia.joinnus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lansalia.joinnus.adapters.sectionEventAdapter;
import com.lansalia.joinnus.fragmtevents.FragmentAllEvents;
import com.lansalia.joinnus.fragmtevents.FragmentToDayEvents;
import com.lansalia.joinnus.fragmtevents.FragmentTomorrowEvents;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class EventosPortraitFragment extends Fragment {
    private ViewPager viewPager;
    private TabLayout daysFilter;
    private float startAngle = 0.0F;
    private float endAngle = 360.0F;

    private int duration = 1100;
    private String orientation = "rotationY";
    /**
     * Read from the session JSON in onCreate; it stays null when the session is missing or has no
     * "id".
     */
    private String userId;

    public EventosPortraitFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Needs the fragment attached to its activity. The default "vacio" is not a JSON
            // object, so without a saved session the catch runs and userId stays null.
            SharedPreferences prefs = getActivity().getSharedPreferences("prefSesionUsuario", Activity.MODE_PRIVATE);
            JSONObject jsonUsuario = new JSONObject(prefs.getString("cadenaJsonUsuario", "vacio"));
            userId = jsonUsuario.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewEventosPortrait = inflater.inflate(R.layout.fragment_eventos_portrait, container, false);

        viewPager = (ViewPager)viewEventosPortrait.findViewById(R.id.conatiner_base);
        // Uses the child fragment manager because the pages are nested inside this fragment. Tab
        // titles follow the order of the addFragment calls.
        sectionEventAdapter adapter = new sectionEventAdapter(getChildFragmentManager());
        adapter.addFragment(new FragmentAllEvents(), (String)getText(R.string.eventos_tab_todos));
        adapter.addFragment(new FragmentToDayEvents(), (String)getText(R.string.eventos_tab_hoy));
        adapter.addFragment(new FragmentTomorrowEvents(), (String)getText(R.string.eventos_tab_manana));
        viewPager.setAdapter(adapter);
        // A limit of 2 with three pages keeps every page alive, so switching tabs never rebuilds
        // one.
        viewPager.setOffscreenPageLimit(2);
        daysFilter = (TabLayout)viewEventosPortrait.findViewById(R.id.tabLayoutDaysFilteres);
        daysFilter.setupWithViewPager(viewPager);

        //*** MENU EVENT CLICK (OPEN NAVIGATIONDRAWER) ***//
        LinearLayout menuEvents = (LinearLayout)viewEventosPortrait.findViewById(R.id.layEventosPortraitMenu);
        menuEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires this fragment to be hosted by MainActivity; any other host
                // makes the click throw ClassCastException.
                MainActivity mainActivity =  (MainActivity)getActivity();
                mainActivity.AbrirNavigationDrawer();
            }
        });

        LinearLayout search = (LinearLayout)viewEventosPortrait.findViewById(R.id.layEventosPortraitSearch);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logSearch(new SearchEvent().putQuery("Search Category"));

                Intent BusquedaAct = new Intent(getActivity(),BusquedaActivity.class);
                startActivity(BusquedaAct);
            }
        });

        return viewEventosPortrait;
    }

    @Override
    public void onStart() {
        super.onStart();
        CheckNetworkStatus();
        Fabric.with(getActivity(), new Crashlytics());

    }

    /**
     * Returns true only when the active network is Wi-Fi or mobile. It needs getActivity to be
     * non-null to reach the connectivity service.
     */
    private boolean CheckNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE))
            return true;
        else
            return false;
    }
}
