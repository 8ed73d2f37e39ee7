/*
 * Shows a user's name and QR-code image. In onCreate it reads the profile once from
 * UserDataManager, and the QR image is loaded through an ImageLoader from the profile's URL.
 */
package com.quarator.emr.android.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;

/**
 * 显示用户姓名和二维码
 *
 */
public class QRCodeActivity extends BaseActivity {
	private Button mBackBtn;
	private TextView mName;
	private ImageView mImageQRCode;
	public ImageLoader imageLoader;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);      
        mBackBtn = (Button)findViewById(R.id.btnback);
		mBackBtn.setOnClickListener(mListener);
        mName = (TextView)findViewById(R.id.user_profile_name);
        mImageQRCode = (ImageView) findViewById(R.id.iv_qc_code);
        // Created before getUserProfile, which uses it; the avatar drawable is passed as its
        // default image.
        imageLoader = new ImageLoader(this, R.drawable.icon_avatar_default, 200);
        getUserProfile();
    }
    
	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			switch (v.getId()) {
				case R.id.btnback:
					back();
    				break;
				default:
					break;
			}
		}
	};
		 
	/**
	 * 获取用户基本信息
	 */
	private void getUserProfile(){
		User.UserProfileFull profile = UserDataManager.getInstance(this).GetUserProfile();
		if (profile != null) {
			mName.setText(profile.firstName);

			// When there is no URL, the image view keeps whatever the layout shows.
			if (profile.getQRCodeUrl() != null) {
				imageLoader.DisplayImage(profile.getQRCodeUrl(), mImageQRCode);
			}
		} else {
			// When there is no profile, the name and image are left unset and a failure alert is
			// shown.
			this.showAlert(R.string.get_user_profile_fail);
		}
        
	}

	protected void back() {
		finish();
	}
}
