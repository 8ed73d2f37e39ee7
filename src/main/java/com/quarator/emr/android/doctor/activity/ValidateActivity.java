/*
 * Lets a doctor submit identity verification: a name, an office phone number and one photo, sent
 * to the server as an audit application. onCreate caches the session user id and starts
 * getUserAuditStateTask. Its result is stored in ConfigurationManager and may hide the hint or
 * close the screen. pickImage opens camera or gallery, and onActivityResult stores a compressed
 * copy of the picture in mPhotoFilePath. submit checks the fields and the network, then
 * SubmitAuditTask uploads the fields and that file on a background thread. Both tasks report back
 * on the UI thread, where the progress dialog is stopped before any result is shown.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.Result;
import com.quarator.emr.android.common.entity.UserAudit;
import com.quarator.emr.android.common.entity.UserAuditResult;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.io.File;

import retrofit.mime.TypedFile;

public class ValidateActivity extends BaseActivity {

    /**
     * One request code serves both the camera and the gallery intents, so onActivityResult handles
     * the two sources the same way.
     */
    private static final int REQUEST_CODE_PICK_CUSTOM_IMAGE = 2;

    private Button mSubmitButton;
    private Button mPickImageButton;
    private Button mBackButton;
    private Button mCancelButton;
    private EditText mName;
    private EditText mPhone;
    private ImageView mPhoto;
    private TextView mHint;

    /**
     * An empty string means no photo is chosen yet. isInfoValid blocks submission on it, pickImage
     * clears it, and onActivityResult fills it with the compressed copy that SubmitAuditTask
     * uploads.
     */
    private String mPhotoFilePath = "";
    /**
     * Read once in onCreate from the session; SubmitAuditTask writes it into the audit record.
     */
    private long mUserId;

    /**
     * One listener serves all four buttons and dispatches on view id; the back and cancel buttons
     * both just finish the activity.
     */
    View.OnClickListener mListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnback:
                back();
                break;
            case R.id.btn_submit:
                FlurryAgent.logEvent("点击验证界面提交按钮");
                submit();
                break;
            case R.id.btn_cancel:
                FlurryAgent.logEvent("点击注册界面暂不填写按钮");
                back();
                break;
            case R.id.btn_pick_image:
                pickImage();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate);

        mBackButton = (Button) findViewById(R.id.btnback);
        mBackButton.setOnClickListener(mListener);

        mSubmitButton = (Button) findViewById(R.id.btn_submit);
        mSubmitButton.setOnClickListener(mListener);

        mCancelButton = (Button) findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(mListener);

        mPickImageButton = (Button) findViewById(R.id.btn_pick_image);
        mPickImageButton.setOnClickListener(mListener);

        mName = (EditText) findViewById(R.id.et_validate_name);
        mPhone = (EditText) findViewById(R.id.et_validate_phone);

        mPhoto = (ImageView) findViewById(R.id.image_validate_photo);
        mHint = (TextView) findViewById(R.id.tv_validate_hint);

        mUserId = SessionManager.getInstance(getApplicationContext())
                .getSession().getUserId();

        // The audit state is fetched on every creation, so a doctor who has already been verified
        // is turned away before filling anything in.
        getUserState();

    }

    /**
     * With no network only the settings dialog appears. Nothing is fetched or cached, and the hint
     * stays visible.
     */
    private void getUserState() {
        if (!NetworkHelper.isNetworkConnected(getApplicationContext())) // Network
                                                                        // not
                                                                        // connected
            showNetSettingDialog();
        else {
            startProgressDialog(getString(R.string.loading_msg));
            new getUserAuditStateTask().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void back() {
        finish();
    }

    /**
     * Called from onPostExecute on the UI thread. The result is cached in ConfigurationManager,
     * where ValidateInfoActivity later reads it.
     */
    private void handleGetUserAuditState(RestResult result) {
        stopProgressDialog();

        if (result != null && result.getResult()) {
            UserAuditResult userInfo = (UserAuditResult) result
                    .getRestEntity();
            if (userInfo != null) {
                ConfigurationManager.getInstance(getApplicationContext())
                        .SetUserAuditResult(userInfo);
                // Audit state 2 hides the hint and state 3 closes the screen; any other state
                // leaves the layout as inflated.
                if (userInfo.getAudit_state() == 2)
                {
                    mHint.setVisibility(View.GONE);
                }

                if (userInfo.getAudit_state() == 3)
                {
                    finish();
                    showAlert("您已经通过了验证！");
                }
            }
        } else {
            showAlert("获取用户验证信息失败！");
        }
    }

    /**
     * Local validation runs first and alerts on the first missing field. The network check comes
     * second, and only then does the upload start in the background.
     */
    protected void submit() {
        if (isInfoValid()) {
            if (!NetworkHelper.isNetworkConnected(getApplicationContext())) // Network
                                                                            // not
                                                                            // connected
                showNetSettingDialog();
            else {
                String name = mName.getText().toString().trim();
                String phone = mPhone.getText().toString().trim();
                startProgressDialog("资料提交中，请稍候...");
                // Name and phone go in as args[0] and args[1]; SubmitAuditTask reads them in that
                // order.
                new SubmitAuditTask().execute(name, phone);
            }
        }
    }

    /**
     * Fields are checked in the order name, phone, photo, and only the first failure is shown.
     * Returns true only when all three are non-empty; the text fields are trimmed first.
     */
    public boolean isInfoValid() {
        boolean result = false;
        if (mName.getText().toString().trim().equals("")) {
            showAlert("姓名不能为空！");
        } else if (mPhone.getText().toString().trim().equals("")) {
            showAlert("科室办公室电话不能为空！");
        } else if (mPhotoFilePath.equals("")) {
            showAlert("请选择图片！");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * On success a non-cancelable dialog appears, and its button closes the activity. A successful
     * response with a null entity shows nothing and leaves the screen open.
     */
    private void handleSubmitAuditTask(RestResult result) {
        stopProgressDialog();

        if (result != null && result.getResult()) {
            Result info = (Result) result.getRestEntity();
            if (info != null) {
                String strMess = "您的验证资料已经提交，请等待工作人员的审核。";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(strMess)
                        .setCancelable(false)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        back();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        } else {
            showAlert("提交验证资料失败！");
        }

    }

    private void pickImage() {
        // The path is cleared before a source is chosen. If the pick is cancelled, submit stays
        // blocked until a new pick succeeds, even though the old preview image remains on screen.
        mPhotoFilePath = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(ValidateActivity.this);
        builder.setTitle("请选择图像来源");
        String[] items = { "相机", "本地相册" };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The item index follows the order of the items array: 0 is the camera, 1 is the
                // album.
                switch (item) {
                case 0:
                    goCustomGallery(true);
                    break;
                case 1:
                    goCustomGallery(false);
                    break;
                }

            }

        });
        builder.show();
    }

    private void goCustomGallery(Boolean isCamera) {
        // Both branches start activities through Action constants with the same request code; only
        // the intent action differs.
        if (isCamera) {
            Intent intentCustom = new Intent(Action.ACTION_CAMERA);
            startActivityForResult(intentCustom, REQUEST_CODE_PICK_CUSTOM_IMAGE);
        } else {
            Intent intentCustom = new Intent(Action.ACTION_MULTIPLE_PICK);
            startActivityForResult(intentCustom, REQUEST_CODE_PICK_CUSTOM_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored here, so mPhotoFilePath keeps the empty value set
        // by pickImage.
        if (resultCode == Activity.RESULT_OK) {
            mPhotoFilePath = "";
            if (requestCode == REQUEST_CODE_PICK_CUSTOM_IMAGE) {
                final String[] mAllImagesPath = data
                        .getStringArrayExtra(PickImageActivity.EXTRA_ALL_PATH);

                // Only the first returned path is used, even though the gallery action is a
                // multiple pick.
                if (mAllImagesPath.length > 0) {
                    // The picked image is compressed and rotated into a new cache file. That copy
                    // drives both the preview and the upload; the source image is not touched.
                    mPhotoFilePath = FileCache.getInstance()
                            .getNewImageFilePath();
                    ImageHelper.compressAndRotatingImage(mAllImagesPath[0],
                            mPhotoFilePath, 400, 800);
                    Bitmap bitmap = ImageHelper
                            .getBitmap(mPhotoFilePath, 400);
                    mPhoto.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Runs the REST call off the UI thread and passes the result to handleGetUserAuditState on the
     * UI thread.
     */
    private class getUserAuditStateTask extends
            AsyncTask<String, String, RestResult> {

        @Override
        protected RestResult doInBackground(String... args) {
            return RestClient.getUserAuditState();
        }

        @Override
        protected void onPostExecute(RestResult result) {
            handleGetUserAuditState(result);
        }
    }

    private class SubmitAuditTask extends AsyncTask<String, String, RestResult> {

        @Override
        protected RestResult doInBackground(String... args) {
            // Any exception while building or sending the request leaves result null, and
            // handleSubmitAuditTask treats null as a failure.
            RestResult result = null;
            try {
                UserAudit info = new UserAudit();
                info.setUserId(mUserId);
                info.setUserType("doctor");
                info.setUserName(args[0]);
                info.setPhone(args[1]);
                info.setUuid(Utils.getUUID());

                // mPhotoFilePath is read on the background thread at the moment the task runs.
                File file = new File(mPhotoFilePath);
                // The cached file is sent with the JPEG MIME type.
                TypedFile typedFile = new TypedFile(Document.MimeType.IMAGE_JPEG, file);

                result = RestClient.createUserAuditApplication(info,
                        typedFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(RestResult result) {
            handleSubmitAuditTask(result);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An analytics session is opened in onStart and ended in onStop, so each visible period of
        // the screen gets its own session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("启动验证界面");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
