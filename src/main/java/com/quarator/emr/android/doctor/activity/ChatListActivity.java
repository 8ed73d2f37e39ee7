/*
 * Shows two swipeable pages, recent conversations and contacts, switched by the radio-button tabs
 * or by swiping; each page change updates the title, the checked tab and a sliding indicator.
 * While the activity is alive it listens for the chat library's new-message broadcast. It
 * refreshes the conversation page unless the message belongs to the conversation already open in
 * ChatActivity. Chat-message and follow broadcasts that arrive through the base class refresh both
 * pages, but only while this activity is on top.
 */
package com.quarator.emr.android.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarator.emr.android.common.util.DensityUtil;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.FragmentAdapter;
import com.quarator.emr.android.doctor.common.BaseFragmentActivity;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.android.doctor.fragment.ContactsFragment;
import com.quarator.emr.android.doctor.fragment.ConversationFragment;
import com.quarator.emr.android.doctor.service.MessageService;
import com.quarator.emr.client.android.R;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatListActivity extends BaseFragmentActivity {	
	public ViewPager mPagerView = null;
	public RadioButton mbtnConversation;
	public RadioButton mbtnContacts;	
	private RelativeLayout mTabIndicator;
	/**
	 * Width of one tab, half the screen, set by InitImageView and used as the distance the
	 * indicator slides between tabs.
	 */
	private int mTabWidth = 0;	
	private ConversationFragment mConversationFragment = null;//历史聊天页面
	private ContactsFragment mContactFragment = null;//联系人页面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControls();
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		// For ordered broadcasts, receivers with a higher priority get the intent first, so this
		// value places this receiver relative to others listening for the same action.
		intentFilter.setPriority(14);
		registerReceiver(msgReceiver, intentFilter);

		new MessageService(this).handleFollowChangedCommand();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	

	private void initControls() {
		setContentView(R.layout.activity_chatlist);
		mbtnConversation=(RadioButton)findViewById(R.id.tab_conversation);
		mbtnContacts=(RadioButton)findViewById(R.id.tab_contact);
		mbtnConversation.setOnClickListener(new TabOnClickListener(0));
		mbtnContacts.setOnClickListener(new TabOnClickListener(1));		
		
		// The tab listeners set above only call mPagerView.setCurrentItem when clicked, so the
		// pager must be created here before any click can happen.
		initPagerViewer();
		InitImageView();
		
		Button btnBack=(Button)findViewById(R.id.btnback);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ChatListActivity.this.finish();				
			}			
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver is not registered; the exception is
			// ignored so teardown still completes.
			unregisterReceiver(msgReceiver);
		} catch (Exception e) {
		}

	}
	
	private void initPagerViewer() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		mConversationFragment= new ConversationFragment();
		mContactFragment = new ContactsFragment();
		fragments.add(mConversationFragment);			
		fragments.add(mContactFragment);
		FragmentAdapter mPageAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
		mPagerView = (ViewPager) findViewById(R.id.viewpage);
		mPagerView.setAdapter(mPageAdapter);
		// Page 0 is the conversation list and page 1 the contacts, following the order the
		// fragments were added; the tab indexes and onPageSelected depend on that order.
		mPagerView.setCurrentItem(0);
		mPagerView.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void InitImageView() {	
		mTabIndicator = (RelativeLayout) findViewById(R.id.tab_indicator);
		int indicatorImageWidth = DensityUtil.dip2px(this, 140);		
		int screenW = DensityUtil.getScreenWidth(this);
		// Example: on a 1080 px wide screen where the indicator width comes out as 420 px, offset
		// = (540 - 420) / 2 = 60, which centres the indicator in the first half.
		int offset = ((screenW / 2) - indicatorImageWidth) / 2;		
		mTabWidth = screenW/2;
		// The padding puts the indicator under the first tab; the translation animations then
		// shift it by mTabWidth to reach the second tab.
		mTabIndicator.setPadding(offset, 0, 0, 0);
	}
	
	@Override
	protected void handleBroadcastMessage(String broadcastType,String args) {	
		if( broadcastType.equals(Constants.BROADCAST_TYPE_CHAT_MESSAGE)
				||broadcastType.equals(Constants.BROADCAST_TYPE_FOLLOW)){
			// Background instances skip the refresh; only the activity in front updates both
			// pages.
			if(Utils.isTopActivity(this, this.getClass().getName())){
				mConversationFragment.refresh();
				mContactFragment.showMyContacts();
			}
		}
	}
	
	/**
	 * 点击事件
	 */
	public class TabOnClickListener implements View.OnClickListener {
		private int index = 0;

		public TabOnClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {			
			// Only moves the pager; the pager calls onPageSelected when the page actually changes,
			// and that callback checks the button and animates the indicator.
			mPagerView.setCurrentItem(index);
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;	
			TextView tvTitle=(TextView)findViewById(R.id.tvtitle);
			switch (position) {
			case 0:
				tvTitle.setText("聊天");
				mbtnConversation.setChecked(true);				
				// Slides from the second tab's position back to the origin. setFillAfter below
				// keeps the indicator where the animation ends, since a view animation does not
				// move the view's real layout position.
				animation = new TranslateAnimation(mTabWidth, 0, 0, 0);
				break;
			case 1:
				tvTitle.setText("通讯录");
				mbtnContacts.setChecked(true);
				animation = new TranslateAnimation(0, mTabWidth, 0, 0);
				break;
			default:
				break;
			}
			animation.setFillAfter(true);
			animation.setDuration(300);
			mTabIndicator.startAnimation(animation);
		}		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageScrollStateChanged(int arg0) {}
	}
	
	/**
	 * 新消息广播接收者
	 */
	private NewMessageBroadcastReceiver msgReceiver;

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("messageTest", "chatListActivity");
			String from = intent.getStringExtra("from");
			// 消息id
			String msgId = intent.getStringExtra("msgid");

			EMMessage message = EMChatManager.getInstance().getMessage(msgId);			
			// With no chat screen open, every new message refreshes the list; otherwise the list
			// is refreshed only for messages from other conversations.
			if (ChatActivity.activityInstance == null) {
				refreshConversationList(); 
			} else {
				// Group messages are matched by their recipient, and single-chat messages by their
				// sender, against the username of the open chat.
				if(message.getChatType() == EMMessage.ChatType.GroupChat){
					if (!message.getTo().equals(
							ChatActivity.activityInstance
									.getToChatUsername())) {
						refreshConversationList(); 	
					}
				}else{
					if (!from.equals(ChatActivity.activityInstance.getToChatUsername())) {
						refreshConversationList(); 	
					}
				}								
			}
		}
	}
	
	public void refreshConversationList(){
		// Skips the refresh if the conversation fragment has not been created.
		if(mConversationFragment!=null){
			mConversationFragment.refresh();
		}
	}
}
