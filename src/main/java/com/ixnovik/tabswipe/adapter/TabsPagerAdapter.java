package com.ixnovik.tabswipe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixnovik.surgi.AgendaFragment;
import com.ixnovik.surgi.DailyViewFragment;
import com.ixnovik.surgi.SearchFragment;
import com.ixnovik.surgi.TkCalendarInlineFragment;
import com.ixnovik.surgiapp.Globals;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentPagerAdapter {
 
	ArrayList<Fragment> _fragments;
	
    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
        
        CreateFragments();
    }
    
    private void CreateFragments()
    {
    	// The order of adds sets page order, since getItem uses the pager index directly as the
    	// list index.
    	_fragments = new ArrayList<Fragment>();
    	 _fragments.add(new TkCalendarInlineFragment());

    	 _fragments.add(new AgendaFragment());
    	 _fragments.add(new SearchFragment());
    	 _fragments.add(new DailyViewFragment());

    }
    
    @Override
    public Fragment getItem(int index) {
    	
    	return _fragments.get(index);
    }
 
    /**
     * getItem reads from the four-entry _fragments, so a NUMBER_OF_TABS above four makes it throw
     * for the extra pages.
     */
    @Override
    public int getCount() {
        // get item count - equal to number of tabs
        return Globals.getInstance().NUMBER_OF_TABS;
    }
 
}
