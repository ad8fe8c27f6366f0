package com.quaretro.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import quaretro.com.quaretro.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class ChatParentFragment extends BaseFragment {

    private FragmentManager mFragmentManager;
    private ChatGroupListFragment chatGroupListFragment;

    public ChatParentFragment() {
        // Required empty public constructor
    }

    public static ChatParentFragment newInstance() {
        return new ChatParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_parent, container, false);
        // The child fragment manager owns the list, so it lives and is restored with this
        // fragment's view. A new list fragment is built on every view creation and replaces
        // whatever already sits in container_fragment.
        mFragmentManager = getChildFragmentManager();
        chatGroupListFragment = ChatGroupListFragment.newInstance();
        // The child transaction is skipped when there is no fragment manager or the host activity
        // is finishing.
        if (mFragmentManager != null && (getActivity() != null && !getActivity().isFinishing())) {
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_fragment, chatGroupListFragment);
            // commitAllowingStateLoss does not throw if state was already saved, but this commit
            // may then be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        }
        return view;
    }


}
