package de.evlanor.marathon4you.base;

import android.support.v4.app.Fragment;

import de.evlanor.marathon4you.R;

import org.greenrobot.eventbus.EventBus;

/**
 * A list shown by MainActivity. It is registered on the EventBus while resumed: a result that
 * comes back from another screen (onActivityResult) is handled before the sticky results arrive.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Whether the list's first rows are here; MainActivity asks for them otherwise.
     */
    public abstract boolean hasData();

    public int getTitle() {
        return R.string.app_name;
    }
}
