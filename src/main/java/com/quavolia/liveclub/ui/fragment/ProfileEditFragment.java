/*
 * Lets the user edit their own profile (face picture, nickname, motto, sex, age and minimum call
 * hearts), either during sign-up when profileAction is 2 or afterwards. init fills the views from
 * the app's shared user object returned by getMe() and wires the buttons, and spnSetting fills the
 * two spinners. A new picture goes from the PicChoiceDialogFragment callbacks to the camera or
 * gallery, then to a crop activity, whose bitmap storeCropImage writes to the JPEG path kept in
 * strFaceImage. The OK button checks the text and calls uploadImgae, which uploads that file first
 * when there is one and then calls signup or updateProfile with the image URL. On success both
 * write the results into the shared user object, refresh MainActivity's avatar and hand control
 * back to MainActivity.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.util.Util;
import com.quavolia.liveclub.xmpp.XmppEndPointService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class ProfileEditFragment extends Fragment implements PicChoiceDialogFragment.OnDialogPicChoiceListener
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the camera, gallery
	 * and crop results apart by them.
	 */
	private final static int IMAGE_CROP				= 10000;
	private final static int IMAGE_CAMERA			= 10001;
	private final static int IMAGE_GALLERY			= 10002;

    String TAG = "ProfileEditFragment";
    private ApplicationSetting m_app;

	/**
	 * Static, so every instance shares it; newInstance writes it, and init, spnSetting, the sex
	 * buttons and uploadImgae all branch on it.
	 */
	private static int profileAction = 0; // 2: sign up, otherwise edit profile

	private MainActivity m_mainActivity				= null;
	private ImageLoader m_volleyImageLoader         = null;

	private NetworkImageView imgUserFace;
	private ImageView imgUserFaceSample;
	private EditText etNickName;
	private EditText etMotto;

	private LinearLayout ll_btn_male;
	private LinearLayout ll_btn_female;
	private ImageView m_ImgCheckM;
	private ImageView m_ImgCheckF;
	private ImageView img_btn_OK;

	private TextView tv_btn_male;
	private TextView tv_btn_female;

	private Spinner sp_Age;
	private Spinner sp_CallHeart;

    private View thisView                     = null;
    private String m_strImageFileName         = "";
    /**
     * Path of the cropped JPEG waiting for upload. Empty or null means no new picture, and
     * uploadImgae then keeps the current ImageUrl.
     */
    private String strFaceImage;
	/**
	 * 1 means female and 0 male, matching getMe().Sex. It is sent to the server by signup and
	 * copied into the user object by updateProfile.
	 */
	private int userSex;

	private PicChoiceDialogFragment m_PicChoiceDialogFragment;

	/**
	 * Source picture for the crop step. It is the camera's output file or the gallery's returned
	 * URI, and it is saved across recreation.
	 */
	private Uri uriFaceImage;

    /**
     * The mode goes into the static profileAction field rather than the fragment's arguments.
     */
    public static ProfileEditFragment newInstance(int p_profileAction) {

        ProfileEditFragment fragment = new ProfileEditFragment();

		profileAction = p_profileAction;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
        // Pairs with onSaveInstanceState, so a crop result that arrives after recreation can still
        // find and delete the source file.
        if (savedInstanceState != null) uriFaceImage = savedInstanceState.getParcelable("uriFaceImage");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera or crop screen may outlive this fragment; the picture's URI comes back with it.
        outState.putParcelable("uriFaceImage", uriFaceImage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        init(w_view);

        return w_view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

		// Attach comes before onCreateView, so m_mainActivity is already set when init and
		// spnSetting use it for resources and adapters.
		m_mainActivity = (MainActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Must run after onAttach and onCreate, because it reads m_mainActivity and m_app. It also
	 * resets strFaceImage, so a picture cropped before the view was rebuilt is not uploaded.
	 */
	private void init(View p_view) {
        thisView = p_view;

		imgUserFace = (NetworkImageView) p_view.findViewById(R.id.proed_img_user);
		imgUserFaceSample = (ImageView)p_view.findViewById(R.id.proed_img_user_sample);
        ImageView imgFlag = (ImageView)p_view.findViewById(R.id.proed_img_flag);

		etNickName = (EditText)p_view.findViewById(R.id.proed_et_nick);
        etMotto = (EditText)p_view.findViewById(R.id.proed_et_motto);
        ll_btn_male = (LinearLayout)p_view.findViewById(R.id.proed_ll_male_btn);
        ll_btn_female = (LinearLayout)p_view.findViewById(R.id.proed_ll_female_btn);
        m_ImgCheckM = (ImageView)p_view.findViewById(R.id.proed_img_check_m);
        m_ImgCheckF = (ImageView)p_view.findViewById(R.id.proed_img_check_f);
        tv_btn_male = (TextView)p_view.findViewById(R.id.proed_txt_male_btn);
        tv_btn_female = (TextView)p_view.findViewById(R.id.proed_txt_female_btn);
        sp_Age = (Spinner)p_view.findViewById(R.id.proed_spin_year);
        sp_CallHeart = (Spinner)p_view.findViewById(R.id.proed_spin_callheart);
        img_btn_OK = (ImageView)p_view.findViewById(R.id.proed_btn_ok);

		imgUserFaceSample.setVisibility(View.GONE);
		strFaceImage = "";
		spnSetting();

		// A null, empty or single-space URL counts as having no picture; the default face then
		// depends on Sex.
		if ((m_app.getMe().ImageUrl == null)||(" ".equals(m_app.getMe().ImageUrl))||(m_app.getMe().ImageUrl.isEmpty())) {
			if(m_app.getMe().Sex == 1) //여성인경우
				imgUserFace.setDefaultImageResId(R.drawable.user_face_f);
			else
				imgUserFace.setDefaultImageResId(R.drawable.user_face_m);
		}else {
			imgUserFace.setImageUrl(m_app.getMe().ImageUrl, m_volleyImageLoader);
		}
		// FlagCode is used as a drawable resource name and looked up at run time.
		int flagCode = m_mainActivity.getResources().getIdentifier(m_app.getMe().FlagCode, "drawable", m_mainActivity.getPackageName());
		imgFlag.setImageResource(flagCode);

		etNickName.setText(m_app.getMe().NickName);
		etMotto.setText(m_app.getMe().Motto);

		// Any Sex value other than 1 is shown as male and normalised to 0; for example, a stored 2
		// gives userSex 0.
		userSex = m_app.getMe().Sex;
		if(userSex == 1) { //여성인경우
			ll_btn_male.setBackgroundResource(R.drawable.proed_sexm_off);
			tv_btn_male.setTextColor(0xff798086);
			ll_btn_female.setBackgroundResource(R.drawable.proed_sexf_on);
			tv_btn_female.setTextColor(0xffffffff);
			m_ImgCheckM.setVisibility(View.GONE);
			m_ImgCheckF.setVisibility(View.VISIBLE);
			userSex = 1;
		}
		else {
			ll_btn_male.setBackgroundResource(R.drawable.proed_sexm_on);
			tv_btn_male.setTextColor(0xffffffff);
			ll_btn_female.setBackgroundResource(R.drawable.proed_sexf_off);
			tv_btn_female.setTextColor(0xff798086);
			m_ImgCheckM.setVisibility(View.VISIBLE);
			m_ImgCheckF.setVisibility(View.GONE);
			userSex = 0;
		}

		// The dialog calls back into onDPC_Galley or onDPC_Camera on this fragment; it cannot be
		// dismissed by cancelling.
		m_PicChoiceDialogFragment = PicChoiceDialogFragment.newInstance(this);
		m_PicChoiceDialogFragment.setCancelable(false);

		ll_btn_male.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sex can only be changed during sign-up. In edit mode the buttons show the stored
				// value and ignore taps.
				if(profileAction == 2) {
					ll_btn_male.setBackgroundResource(R.drawable.proed_sexm_on);
					tv_btn_male.setTextColor(0xffffffff);
					ll_btn_female.setBackgroundResource(R.drawable.proed_sexf_off);
					tv_btn_female.setTextColor(0xff798086);
					m_ImgCheckM.setVisibility(View.VISIBLE);
					m_ImgCheckF.setVisibility(View.GONE);
					userSex = 0;
					sp_CallHeart.setSelection(0);
				}
			}
		});

		ll_btn_female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(profileAction == 2) {
					ll_btn_male.setBackgroundResource(R.drawable.proed_sexm_off);
					tv_btn_male.setTextColor(0xff798086);
					ll_btn_female.setBackgroundResource(R.drawable.proed_sexf_on);
					tv_btn_female.setTextColor(0xffffffff);
					m_ImgCheckM.setVisibility(View.GONE);
					m_ImgCheckF.setVisibility(View.VISIBLE);
					userSex = 1;
					// Choosing female presets the call-heart spinner to index 1, which is "10";
					// male resets it to index 0, which is "0".
					sp_CallHeart.setSelection(1);
				}
			}
		});

		img_btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked nickname is written back into the field so the user sees what will
				// be sent. It must be 2 to 10 characters long, so 1 or 11 characters are rejected
				// with a toast and nothing is sent.
				String strNickName = Util.getStringCheck(etNickName.getText().toString(),0);
				etNickName.setText(strNickName);
				if(strNickName == null || strNickName.length() < 2) {
					Toast.makeText(getActivity(), getString(R.string.profile_edit_no_nickname), Toast.LENGTH_LONG).show();
					return;
				}
				if(strNickName.length() > 10) {
					Toast.makeText(getActivity(), getString(R.string.profile_edit_over_nickname), Toast.LENGTH_LONG).show();
					return;
				}
				// An empty motto after checking is replaced by a fixed default, which is also
				// shown in the field.
				String strMotto = Util.getStringCheck(etMotto.getText().toString(),1);
				if(strMotto == null || strMotto.length() < 1) {
					strMotto = "Let's video chat!";
				}
				etMotto.setText(strMotto);
				uploadImgae(strNickName,strMotto);
			}
		});

		imgUserFace.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_PicChoiceDialogFragment.show(getFragmentManager());
			}
		});
    }

	/**
	 * Restyles the male and female buttons by view id, in sign-up mode only; any other id does
	 * nothing.
	 */
	public void choiceSex(View v) {
		if(profileAction == 2) { //회원가입과정만 가능
			switch (v.getId()) {
				case R.id.proed_ll_male_btn:
					ll_btn_male.setBackgroundResource(R.drawable.proed_sexm_on);
					tv_btn_male.setTextColor(0xffffffff);
					ll_btn_female.setBackgroundResource(R.drawable.proed_sexf_off);
					tv_btn_female.setTextColor(0xff798086);
					m_ImgCheckM.setVisibility(View.VISIBLE);
					m_ImgCheckF.setVisibility(View.GONE);
					break;
				case R.id.proed_ll_female_btn:
					ll_btn_male.setBackgroundResource(R.drawable.proed_sexm_off);
					tv_btn_male.setTextColor(0xff798086);
					ll_btn_female.setBackgroundResource(R.drawable.proed_sexf_on);
					tv_btn_female.setTextColor(0xffffffff);
					m_ImgCheckM.setVisibility(View.GONE);
					m_ImgCheckF.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	}
	public void spnSetting() { //Spinner Setting
		//Age Setting
		ArrayList<String> arrAge = new ArrayList<String>();
		// In sign-up mode the list holds birth years, from the current year minus 17 down to 1900.
		// In edit mode it holds only the stored Age, so the value cannot be changed.
		final int youngestBirthYear = Calendar.getInstance().get(Calendar.YEAR)-17;
		if(profileAction == 2) { //회원등록과정일때만
			for(int i = youngestBirthYear; i >= 1900; i--) {
			arrAge.add(Integer.toString(i));
			}
		}else {
			arrAge.add(Integer.toString(m_app.getMe().Age));
		}

		ArrayAdapter<String> arrAdpAge = new ArrayAdapter<String>(m_mainActivity, R.layout.spinner_main_item, arrAge);
		arrAdpAge.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_Age.setAdapter(arrAdpAge);
		if(profileAction == 2) {
			// Index 7 preselects the current year minus 24, for example. This assumes the list has
			// at least 8 entries, which holds while the current year is 1924 or later.
			sp_Age.setSelection(7);
		}else {
			sp_Age.setSelection(0);
		}
		//Age Setting End

		// JOBS Setting
		ArrayList<String> arrJob = new ArrayList<String>();
		arrJob.add(getString(R.string.job_actor));
		arrJob.add(getString(R.string.job_artist));
		arrJob.add(getString(R.string.job_architect));
		arrJob.add(getString(R.string.job_baby_sitter));
		arrJob.add(getString(R.string.job_businessman));
		arrJob.add(getString(R.string.job_butcher));
		arrJob.add(getString(R.string.job_carpenter));
		arrJob.add(getString(R.string.job_cashier));
		arrJob.add(getString(R.string.job_chef));
		arrJob.add(getString(R.string.job_programmer));
		arrJob.add(getString(R.string.job_dentist));
		arrJob.add(getString(R.string.job_director));
		arrJob.add(getString(R.string.job_doctor));
		arrJob.add(getString(R.string.job_driver));
		arrJob.add(getString(R.string.job_engineer));
		arrJob.add(getString(R.string.job_florist));
		arrJob.add(getString(R.string.job_freelancer));
		arrJob.add(getString(R.string.job_gardener));
		arrJob.add(getString(R.string.job_designer));
		arrJob.add(getString(R.string.job_hairdresser));
		arrJob.add(getString(R.string.job_homemaker));
		arrJob.add(getString(R.string.job_interpreter));
		arrJob.add(getString(R.string.job_journalists));
		arrJob.add(getString(R.string.job_lawyer));
		arrJob.add(getString(R.string.job_makeup));
		arrJob.add(getString(R.string.job_model));
		arrJob.add(getString(R.string.job_musician));
		arrJob.add(getString(R.string.job_nurse));
		arrJob.add(getString(R.string.job_office));
		arrJob.add(getString(R.string.job_photographer));
		arrJob.add(getString(R.string.job_physicist));
		arrJob.add(getString(R.string.job_police));
		arrJob.add(getString(R.string.job_politician));
		arrJob.add(getString(R.string.job_producer));
		arrJob.add(getString(R.string.job_professor));
		arrJob.add(getString(R.string.job_reporter));
		arrJob.add(getString(R.string.job_salesman));
		arrJob.add(getString(R.string.job_secretary));
		arrJob.add(getString(R.string.job_serviceman));
		arrJob.add(getString(R.string.job_singer));
		arrJob.add(getString(R.string.job_student));
		arrJob.add(getString(R.string.job_teacher));
		arrJob.add(getString(R.string.job_unemployed));
		arrJob.add(getString(R.string.job_veterinarian));
		arrJob.add(getString(R.string.job_writer));

		//Call Min Point
		ArrayList<String> arrCallHeart = new ArrayList<String>();
		arrCallHeart.add(Integer.toString(0));
		arrCallHeart.add(Integer.toString(10));
		arrCallHeart.add(Integer.toString(15));
		arrCallHeart.add(Integer.toString(20));
		ArrayAdapter<String> arrAdpCallHeart = new ArrayAdapter<String>(m_mainActivity, R.layout.spinner_main_item, arrCallHeart);
		arrAdpCallHeart.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_CallHeart.setAdapter(arrAdpCallHeart);
		// Maps a stored CallHeart to its index, so 15 selects index 2. Any value outside the list
		// falls back to index 0 ("0").
		if(profileAction == 2) {
			sp_CallHeart.setSelection(0);
		}else {
			if(m_app.getMe().CallHeart == 10)
				sp_CallHeart.setSelection(1);
			else if(m_app.getMe().CallHeart == 15)
				sp_CallHeart.setSelection(2);
			else if(m_app.getMe().CallHeart == 20)
				sp_CallHeart.setSelection(3);
			else
				sp_CallHeart.setSelection(0);
		}
	}

	/**
	 * Registers the account with the server. Age and call hearts are parsed back from the selected
	 * spinner text, so the spinners must hold numeric strings.
	 */
	private void signup(String strNickName, String strMotto, String strUserImage)
	{
		m_app.getWeb().signup(getActivity(),
				m_app.getMe().UserId,
				Util.getDeviceId(getActivity()),
				m_app.getGcmToken(),
				Util.getPhoneNumber(getActivity()),
				strNickName,
				userSex,
				Integer.parseInt(sp_Age.getSelectedItem().toString()),
				" ",
				strUserImage,
				Util.getFlagCode(getActivity()),
				strMotto,
				Integer.parseInt(sp_CallHeart.getSelectedItem().toString()),
				m_app.getReferrerClass(),
				m_app.getReferrerId(),
				m_app.getReferrerCode(),
				new Net.OnResponseListener() {

					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						Net.LoginResult w_result = (Net.LoginResult) p_result;

						// The server's reply, not the local form values, becomes the user's
						// record; it is saved before the XMPP service is started.
						m_app.getMe().UserId = w_result.UserId;
						m_app.getMe().ImageUrl = w_result.ImageURL;
						m_app.getMe().Heart = w_result.Heart;
						m_app.getMe().Coin = w_result.Coin;
						m_app.getMe().NickName = w_result.NickName;
						m_app.getMe().Sex = w_result.Sex;
						m_app.getMe().Age = w_result.Age;
						m_app.getMe().CallHeart = w_result.CallHeart;
						m_app.getMe().Local = w_result.Local;
						m_app.getMe().FlagCode = w_result.FlagCode;
						m_app.getMe().Motto = w_result.Motto;
						m_app.getMe().Job = w_result.Job;
						m_app.getMe().VideoState = w_result.VideoState;
						m_app.getMe().save(getActivity());

						// The chat connection is started only if it is not already up, so a
						// repeated sign-up does not start it twice.
						if (!m_app.getXmppEndPoint().isConnected())
						{
							m_app.startService(new Intent(m_app, XmppEndPointService.class));
						}

						// Uses the same no-picture rule as init, but updates the main activity's
						// avatar instead of this screen's.
						if ((m_app.getMe().ImageUrl == null)||(" ".equals(m_app.getMe().ImageUrl))||(m_app.getMe().ImageUrl.isEmpty())) {
							if(m_app.getMe().Sex == 1) //여성인경우
								m_mainActivity.imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
							else
								m_mainActivity.imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
						}else {
							m_mainActivity.imgUserImage.setImageUrl(m_app.getMe().ImageUrl, m_volleyImageLoader);
						}

						// Setting m_profile_action to 0 tells MainActivity the profile step is
						// finished before it rebuilds its menu and main fragment.
						m_mainActivity.m_profile_action = 0;
						m_mainActivity.quickMenuCheck();
						m_mainActivity.FragMain(false);
					}

					@Override
					public void onFailure(int p_ErrCode, String p_strErrorMsg) {
						Toast.makeText(getActivity(), R.string.profileedit_signup_failed, Toast.LENGTH_LONG).show();
					}
				});

	}

	private void uploadImgae(final String strNickName, final String strMotto)
	{
		// With a new picture, the upload must finish first, because its returned FileUrl is the
		// image URL passed to signup or updateProfile.
		if (strFaceImage != null && !strFaceImage.isEmpty())
		{
			m_app.getWeb().uploadFile(getActivity(), m_app.getMe().UserId, strFaceImage, 1, new Net.OnResponseListener() {

				@Override
				public void onSuccess(Net.ResponseResult p_result)
				{
					Net.UploadFileResult w_result = (Net.UploadFileResult) p_result;

					if(profileAction == 2) {
						signup(strNickName, strMotto, w_result.FileUrl);
					}
					else {
						updateProfile(strNickName, strMotto, w_result.FileUrl);
					}
				}

				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg)
				{
					// The server error message is used as a string resource name. If no resource
					// by that name exists, getIdentifier returns 0 and the text is shown as it is.
					int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());

					imgUserFaceSample.setVisibility(View.GONE);
					Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		}
		else
		{
			// With no new picture, the current ImageUrl is sent unchanged, which may be null or a
			// single space.
			if(profileAction == 2) {
				signup(strNickName, strMotto, m_app.getMe().ImageUrl);
			}
			else {
				updateProfile(strNickName, strMotto, m_app.getMe().ImageUrl);
			}
		}

		// Cleared once the request has started, so pressing OK again without a new crop sends the
		// existing URL instead of uploading again.
		strFaceImage = "";
	}

	private void updateProfile(String strNickName, String strMotto, String imgUrl)
	{
		// The form values are written into the shared user object and saved before the request,
		// and setUserInfo sends that whole object.
		m_app.getMe().NickName = strNickName;
		m_app.getMe().Sex = userSex;
		m_app.getMe().Age = Integer.parseInt(sp_Age.getSelectedItem().toString());
		m_app.getMe().ImageUrl = imgUrl;
		m_app.getMe().Motto = strMotto;
		m_app.getMe().CallHeart = Integer.parseInt(sp_CallHeart.getSelectedItem().toString());
		m_app.getMe().save(getActivity());

		m_app.getWeb().setUserInfo(getActivity(), m_app.getMe(), new Net.OnResponseListener()
		{
			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				// Only Heart is taken from the reply; all other fields keep the values written
				// above.
				Net.SetUserInfoResult w_result = (Net.SetUserInfoResult) p_result;

				m_app.getMe().Heart = w_result.Heart;
				m_app.getMe().save(getActivity());

				if ((m_app.getMe().ImageUrl == null)||(" ".equals(m_app.getMe().ImageUrl))||(m_app.getMe().ImageUrl.isEmpty())) {
					if(m_app.getMe().Sex == 1) //여성인경우
						m_mainActivity.imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
					else
						m_mainActivity.imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
				}else {
					m_mainActivity.imgUserImage.setImageUrl(m_app.getMe().ImageUrl, m_volleyImageLoader);
				}

				Toast.makeText(getActivity(), getString(R.string.profile_edit_chage_ok), Toast.LENGTH_LONG).show();

				m_mainActivity.m_profile_action = 0;
				m_mainActivity.quickMenuCheck();
				m_mainActivity.FragMain(false);
			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg)
			{
				Toast.makeText(getActivity(), getString(R.string.profileedit_signup_failed), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onDPC_Galley()
	{
		// The picked image comes back in onActivityResult under IMAGE_GALLERY as the intent's data
		// URI.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, IMAGE_GALLERY);
	}

	@Override
	public void onDPC_Camera()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The timestamp gives each capture its own file name. EXTRA_OUTPUT makes the camera write
		// the full picture to uriFaceImage, so the result intent carries no image.
		String fileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

		uriFaceImage = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFaceImage);
		startActivityForResult(intent, IMAGE_CAMERA);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent = null;

		switch (requestCode)
		{
		case IMAGE_CAMERA:
		case IMAGE_GALLERY:
			if (resultCode == Activity.RESULT_OK)
			{
				// the camera writes to uriFaceImage itself; the gallery returns the picked image
				if (requestCode == IMAGE_GALLERY)
				{
					uriFaceImage = data.getData();
				}

				// Asks the crop activity for a 220 by 200 image returned inline ("return-data"),
				// which the IMAGE_CROP case reads from the extras.
				intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uriFaceImage, "image/*");
				intent.putExtra("outputX", 220);
				intent.putExtra("outputY", 200);
				intent.putExtra("aspectX", 220);
				intent.putExtra("aspectY", 200);
				intent.putExtra("scale", true);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, IMAGE_CROP);
			}
			break;

		case IMAGE_CROP:
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle extras = data.getExtras();
				// The path is fixed, so each new crop overwrites the previous file.
				strFaceImage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/liveclubface.jpg";

				if (extras != null)
				{
					Bitmap photo = extras.getParcelable("data");
					storeCropImage(photo, strFaceImage);

					imgUserFaceSample.setImageBitmap(photo);
					imgUserFaceSample.setVisibility(View.VISIBLE);
				}
				else
				{
					// Without a returned bitmap there is nothing to upload, and a later OK keeps
					// the current picture.
					strFaceImage = null;
				}

				// Removes the source file behind uriFaceImage if it exists on disk, such as the
				// camera's temporary capture.
				File f = new File(uriFaceImage.getPath());
				if (f.exists())
					f.delete();
			}
			break;
		}
	}

	private void storeCropImage(Bitmap bitmap, String filePath)
	{
		// Writes the cropped bitmap to filePath. On failure it sets strFaceImage to null, so it
		// must only be called for the picture that strFaceImage points to.
		File copyFile = new File(filePath);
		BufferedOutputStream out = null;

		try
		{
			// If the file already exists this call does nothing, and the FileOutputStream below
			// truncates and overwrites it.
			copyFile.createNewFile();

			out = new BufferedOutputStream(new FileOutputStream(copyFile));

			// The image is rescaled to 220x200 and stored as JPEG at quality 100. On any exception
			// strFaceImage is cleared, so no missing or partial file is uploaded.
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, 220, 200, true);
			resized.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			strFaceImage = null;
		}
		finally
		{
			// The stream is closed on both success and failure; a failure to close is only logged.
			try { if (out != null) out.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

}
