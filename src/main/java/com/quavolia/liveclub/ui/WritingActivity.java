/*
 * Lets the user write a post with optional text and one image and sends it to the server. Choosing
 * an image goes through PicChoiceDialogFragment, whose callbacks start a gallery or camera
 * activity. onActivityResult then loads the result, stores a file path in m_strImageFileName and
 * shows the image box. When a path is held, the OK button uploads that file first and hands the
 * returned URL to setWriting, which creates the post and finishes with RESULT_OK. m_ClickCheck
 * blocks repeat sends until a network callback or a failed check releases it.
 */
package com.quavolia.liveclub.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.fragment.PicChoiceDialogFragment;
import com.quavolia.liveclub.util.Util;

import java.io.File;
import java.io.FileOutputStream;

public class WritingActivity extends FragmentActivity implements PicChoiceDialogFragment.OnDialogPicChoiceListener {
    private String TAG = "WritingActivity";
    private ApplicationSetting m_app = null;
    private EditText m_Et_Content;
    private RelativeLayout m_Rl_ImageBox;
    private ImageView m_Image;
    private ImageView m_btn_ImageDel;
    private ImageView m_btn_ImageChoice;
    private ImageView m_btn_Ok;
    /**
     * Image file to send, or null when there is none. uploadImgae picks its route from this value,
     * and deleting the image, a failed upload and a successful post each clear it.
     */
    private String m_strImageFileName = null;
    /**
     * True while a send may start. A tap sets it to false, and every end of the send path sets it
     * back to true.
     */
    private boolean m_ClickCheck = true;

    // 이너페이스 딜래이트-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private PicChoiceDialogFragment m_PicChoiceDialogFragment;

    // 갤러리 관련 -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private static final int IMAGE_GALLERY = 10000;
    private static final int IMAGE_CAMERA = 10001;
    /**
     * Camera output file, set in onDPC_Camera and read back in onActivityResult after the camera
     * app returns.
     */
    private Uri uriCameraImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writing);

        m_app = (ApplicationSetting)getApplicationContext();
        // The camera app may outlive this screen (rotation, or the process ended), so the file it
        // writes to is kept across the re-creation.
        if (savedInstanceState != null) uriCameraImage = savedInstanceState.getParcelable("uriCameraImage");
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uriCameraImage", uriCameraImage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // IgawCommon sessions start on each resume and end on each pause, so each session covers
        // the time this screen is in front.
        IgawCommon.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession();
    }

    private void init() {
        m_Et_Content    = (EditText) findViewById(R.id.writing_et_content);
        m_Rl_ImageBox   = (RelativeLayout) findViewById(R.id.writing_imgebox);
        m_Image         = (ImageView)   findViewById(R.id.writing_image);
        m_btn_ImageDel  = (ImageView)   findViewById(R.id.writing_btn_del);
        m_btn_ImageChoice  = (ImageView)   findViewById(R.id.witing_btn_imgchoice);
        m_btn_Ok           = (ImageView)   findViewById(R.id.witing_btn_ok);

        // 부모 액티비티에 인터페이스 달기
        m_PicChoiceDialogFragment = PicChoiceDialogFragment.newInstance(this);
        // Not cancelable, so a back press or a touch outside does not close the picture choice
        // dialog.
        m_PicChoiceDialogFragment.setCancelable(false);

        // 이미지 선택
        m_btn_ImageChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_PicChoiceDialogFragment.show(getSupportFragmentManager());
            }
        });

        // 이미지 취소
        m_btn_ImageDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the path is what makes the next post text-only; hiding the box only
                // changes the view.
                m_strImageFileName = null;
                m_Rl_ImageBox.setVisibility(View.GONE);
            }
        });

        // 전송 버튼
        m_btn_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 이중 클릭 방지
                if(m_ClickCheck) {
                    // Cleared before the request starts, so further taps while it runs do nothing.
                    m_ClickCheck = false;
                    uploadImgae();
                }
            }
        });
    }

    //============================================================================================================================================================================================
    // 이미지 처리
    //============================================================================================================================================================================================
    @Override
    public void onActivityResult(int p_RequestCode, int p_ResultCode, Intent p_data) {

        // ## 갤러리에서 이미지를 가져왔을 때
        if (p_ResultCode == Activity.RESULT_OK && p_RequestCode == IMAGE_GALLERY) {
            // The gallery returns a content Uri, and Util.getPath turns it into a file path; null
            // means there is no usable file. Other result codes, such as a cancelled picker, match
            // neither branch and change nothing.
            Uri w_uri = p_data.getData();

            // 절대 경로 변환
            String w_strPath = Util.getPath(this, w_uri);

            if (w_strPath == null) {
                Toast.makeText(this, R.string.message_no_image, Toast.LENGTH_LONG).show();
            } else {
                // 이미지 로드
                try {
                    // Both bounds are passed as 1000. Any exception while loading shows the
                    // no-image toast and keeps the earlier selection.
                    Bitmap w_bmpGallery = Util.loadOrientationAdjustedBitmap(w_strPath, 1000, 1000);
                    m_strImageFileName = Util.getImageFilePath(w_bmpGallery);
                    m_Image.setImageBitmap(w_bmpGallery);
                    m_Rl_ImageBox.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.message_no_image, Toast.LENGTH_LONG).show();
                }
            }
        }

        // ## 카메라로 이미지를 가져왔을 때
        else if (p_ResultCode == Activity.RESULT_OK && p_RequestCode == IMAGE_CAMERA) {

            // 절대 경로 구하기
            String w_strPath = Util.getPath(this, uriCameraImage);

            // 로테이션 체크 후  비트맵 정보 얻어 오기
            Bitmap w_bmpGallery              = Util.loadOrientationAdjustedBitmap(w_strPath, 1000, 1000);
            // The path was read from uriCameraImage, not from the result intent, because the
            // camera wrote to the file named in EXTRA_OUTPUT.
            String w_ImageName = Util.getImageFilePath(w_bmpGallery);

            // w_ImageName가 없을 경우는 임시 폴더에 파일을 새로 만든다.
            if(w_ImageName == null) {
                // When Util gives no path, the bitmap is saved as a quality-100 JPEG named
                // <current millis>.jpg in the temp folder, so there is still a file to upload.
                w_ImageName = Util.getTempFolderPath() + String.format("%d.jpg", System.currentTimeMillis());
                try {
                    File w_file = new File(w_ImageName);
                    w_file.createNewFile();
                    FileOutputStream w_out = new FileOutputStream(w_file);
                    w_bmpGallery.compress(Bitmap.CompressFormat.JPEG, 100, w_out);
                    w_out.flush();
                    w_out.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.message_no_camera, Toast.LENGTH_LONG).show();
                    // Returning here leaves the image box and m_strImageFileName as they were.
                    return;
                }

            }

            try {
                m_Image.setImageBitmap(w_bmpGallery);
                m_Rl_ImageBox.setVisibility(View.VISIBLE);

            } catch (Exception e) {

            }

            // The path is stored only once a file for it is known. The camera's own output file is
            // then removed if it still exists.
            m_strImageFileName = w_ImageName;
            File file = new File(uriCameraImage.getPath());
            if(file.exists()) {
                file.delete();
            }
        }
    }

    //=====================================================================================================
    // 이미지 웹으로 전송
    //=====================================================================================================
    private void uploadImgae() {
        // With an image, the file is uploaded first and the post uses the URL from the
        // UploadFileResult; without one, the text alone is posted.
        if(m_strImageFileName != null && !m_strImageFileName.isEmpty()) {
            m_app.getWeb().uploadFile(this, m_app.getMe().UserId, m_strImageFileName, 0, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.UploadFileResult w_result = (Net.UploadFileResult)p_result;
                    setWriting(w_result.FileUrl);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    // 문자열 ID값 구하기
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                    Toast.makeText(WritingActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                    // A failed upload also drops the image, so the next tap takes the text-only
                    // route.
                    m_strImageFileName = null;
                    m_Rl_ImageBox.setVisibility(View.GONE);
                    m_ClickCheck = true;
                }
            });
        }
        else  {
            // 내용이 반드시 있어야 한다.
            if (m_Et_Content.getText().toString() == null || m_Et_Content.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.profile_wr_content_hint, Toast.LENGTH_LONG).show();
                m_ClickCheck = true;
                return;
            }
            setWriting(" ");
        }
    }

    // 글올리기
    private void setWriting(String p_ImageUrl) {

        String w_content = " ";
        // Empty text is sent as a single space, as in an image-only post, just as the text-only
        // route passes a single space for the image URL.
        if(!m_Et_Content.getText().toString().isEmpty()) w_content = m_Et_Content.getText().toString();

        m_app.getWeb().createPost(this, m_app.getMe().UserId, w_content, p_ImageUrl, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Toast.makeText(WritingActivity.this, R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
                // The image path is dropped only once the post is made, so a retry after a failed
                // post still sends the image that is shown.
                m_strImageFileName = null;
                // RESULT_OK with an empty intent tells the caller a post was made before finish
                // closes the screen.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                m_ClickCheck = true;
                finish();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // 문자열 ID값 구하기
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(WritingActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                // Text and image stay as they were, so only the guard is released and the same
                // post can be retried.
                m_ClickCheck = true;
            }
        });
    }

    //==========================================================================================================================================================
    // 이미지 이너페이스 처리
    //==========================================================================================================================================================
    @Override
    public void onDPC_Galley() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, IMAGE_GALLERY);
    }

    @Override
    public void onDPC_Camera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond time stamp gives each capture a new tmp_ file in the external storage
        // root.
        String w_strFileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        uriCameraImage = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), w_strFileName));
        // EXTRA_OUTPUT makes the camera write the full picture to this file instead of returning
        // it in the intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage);
        startActivityForResult(intent, IMAGE_CAMERA);
    }
}
