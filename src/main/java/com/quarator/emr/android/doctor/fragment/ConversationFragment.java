/*
 * Builds the doctor's conversation list: one entry for each attended patient that has a stored
 * last chat message or at least one local instant message, in the order the patient search returns
 * them. showConversations rebuilds the shared mConversations list and notifies the adapter; it
 * runs when the view is created, on every resume, and through refresh when called from outside.
 * Tapping an entry opens ChatActivity for that patient's local id.
 */
package com.quarator.emr.android.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarator.emr.android.common.dao.entity.InstantMessageEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.InstantMessageDataManager;
import com.quarator.emr.android.common.data.LastChatMessageDataManager;
import com.quarator.emr.android.common.data.LastChatMessageDataManager.ChatMessage;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.doctor.activity.ChatActivity;
import com.quarator.emr.android.doctor.activity.ChatListActivity;
import com.quarator.emr.android.doctor.adapter.ConversationAdapter;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 会话列表Fragment
 */
public class ConversationFragment extends Fragment {

    private View mOwnView;
    private ConversationAdapter mAdapter;

    public enum ListRefreshMode {
        ListPull, MoreClick, Manual, None
    }

    /**
     * Cast from getActivity() in onCreate and used as the context for every data manager and the
     * adapter.
     */
    private ChatListActivity parentActivity = null;

    /**
     * Shared with ConversationAdapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<ChatMessage> mConversations = new ArrayList<ChatMessage>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentActivity = (ChatListActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mOwnView = inflater.inflate(R.layout.fragment_conversations, container, false);

        ListView lstConversations = (ListView) mOwnView.findViewById(R.id.lstconversation);
        mAdapter = new ConversationAdapter(parentActivity, mConversations);
        lstConversations.setAdapter(mAdapter);
        lstConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                ChatMessage item = mConversations.get(position);

                Intent i = new Intent();
                i.setClass(parentActivity, ChatActivity.class);
                // userID is always set to the local entity id in showConversations. The int cast
                // matches the patient_id extra ChatActivity is given.
                i.putExtra("patient_id", (int) item.userID);
                startActivity(i);

            }
        });

        // Fills the list right after the adapter is attached; onResume then reloads it again.
        showConversations();
        return mOwnView;
    }

    public void showConversations() {

        // Cleared first so repeated calls, one per resume or refresh, do not duplicate entries.
        mConversations.clear();
        long providerId = SessionManager.getInstance(parentActivity).getSession().getUserId();

        List<PatientEntity> patients = PatientDataManager.getInstance(parentActivity)
                .SearchAttendedPatientListByKeyword("", providerId);

        for (int i = 0; i < patients.size(); i++) {
            PatientEntity pe = patients.get(i);

            ChatMessage lastChatMessage = LastChatMessageDataManager.getInstance(parentActivity).GetLastChatMessage(
                    pe.getPatient().getId());

            if (lastChatMessage == null) {
                // no stored last message: fall back to the latest local message
                List<InstantMessageEntity> localMsgs = InstantMessageDataManager.getInstance(parentActivity)
                        .GetLatestMessageList(pe.getPatient().getId(), 0, new Date().getTime());
                if (localMsgs.size() > 0) {
                    lastChatMessage = new ChatMessage();
                    // The entry gets the local entity id, not the patient's getId() used for the
                    // message lookups.
                    lastChatMessage.userID = pe.getId();

                    String sName = pe.getPatient().getUsername();
                    // Falls back to last name followed by first name with no separator, so last
                    // "Li" and first "Ming" give "LiMing".
                    if (sName.length() == 0) {
                        sName = pe.getPatient().getLastName() + pe.getPatient().getFirstName();
                    }
                    lastChatMessage.userName = sName;
                    lastChatMessage.avatarURL = pe.getPatient().getAvatarUrl();
                    // GetLatestMessageList returns the page oldest first, so the latest is the last.
                    lastChatMessage.content = localMsgs.get(localMsgs.size() - 1).getInstantMessage().getContent();

                    // Only patients with at least one message get an entry; others are left out of
                    // the list.
                    mConversations.add(lastChatMessage);
                }

            } else {
                // The stored message keeps its content, while its id, name and avatar are
                // overwritten with the patient's current local data.
                lastChatMessage.userID = pe.getId();
                String sName = pe.getPatient().getUsername();
                if (sName.length() == 0) {
                    sName = pe.getPatient().getLastName() + pe.getPatient().getFirstName();
                }
                lastChatMessage.userName = sName;
                lastChatMessage.avatarURL = pe.getPatient().getAvatarUrl();

                mConversations.add(lastChatMessage);
            }

        }

        // Called even when no entries were added, so an emptied list also clears what is shown.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads the list; does nothing before the view exists or after the fragment is detached.
     */
    public void refresh() {
        if (mAdapter != null && isAdded()) {
            showConversations();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showConversations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
