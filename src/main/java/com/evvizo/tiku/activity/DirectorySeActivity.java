package com.evvizo.tiku.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.DirectorySeFragment;

import java.util.List;

public class DirectorySeActivity extends BaseFragmentActivity {
    private DirectorySeFragment fragment;

    @Override
    protected Fragment createFragment() {
        return createDirectorySeFragment();
    }
    protected DirectorySeFragment createDirectorySeFragment(){
        fragment=DirectorySeFragment.newInstance((List) getIntent().getSerializableExtra("directory_data"), getIntent().getStringExtra("directory_title"));
        return  fragment;
    }

    /**
     * Forwards results without calling super, so the fragment sees every request code. The
     * fragment is looked up by its tag, as after a restore createFragment is skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        findCurrentFragment().onActivityResult(requestCode, resultCode,data);
    }
}
