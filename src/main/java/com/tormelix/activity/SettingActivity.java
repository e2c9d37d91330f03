/*
 * Lets a signed-in user change the avatar and nickname, open the feedback and about pages, and log
 * out. Avatar changes go through one shared temp file. doHandlerPhoto creates it and stores its
 * Uri in photoUri, and a gallery pick or camera shot writes into it. An optional crop step
 * overwrites it, and the PIC_FROM_LOCALPHOTO branch of onActivityResult decodes and uploads it.
 * Nickname, avatar and logout requests each carry a timestamp, the stored token and a sign
 * computed from those params, show progDlg while in flight, and update the stored Userinfo on code
 * 1.
 */
package com.tormelix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.Bean.Userinfo;
import com.tormelix.R;
import com.tormelix.utils.DisplayUtil;
import com.tormelix.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.widget.RoundImageView;

public class SettingActivity extends BaseActivity {
	/**
	 * Request code for NickNameActivity, kept apart from the photo codes 1 to 3 so
	 * onActivityResult can tell the results apart.
	 */
	private static final int RESULT_NICKNAME = 4;
	
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, "tormelix");
    public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,"images/screenshots");
	private Button btn1;
	private Button btn2;
	private Button btn_cancel;
	private PopupWindow popupWindow;
	private View popupWindowView;
	RoundImageView img_userlogo;
	TextView tv_nickname;
	Intent intent;
	String localTempImageFileName = "";

	/**
	 * Request codes for the photo flow, all handled in onActivityResult: 1 is a camera capture, 2
	 * is a final image ready to upload (after cropping or directly), and 3 is a gallery pick.
	 */
	private final int PIC_FROM_CAMERA = 1;
	private final int PIC_FROM_LOCALPHOTO = 2;
	private final int PIC_FROM_IMAGE = 3;
	
	/**
	 * File Uri of the shared upload.jpg, set by doHandlerPhoto and read by every later photo step,
	 * so it must be set before any of those results arrive.
	 */
	private Uri photoUri;
	/**
	 * Holds the picked image, read back from the avatar view in the gallery branch before it is
	 * written to photoUri as JPEG.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);
		img_userlogo = (RoundImageView) findViewById(R.id.rdimg_userlogo_set);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		Userinfo user = FileUtil.getUserInfo(this);
		// Restores photoUri if the activity was recreated while the camera, picker or crop screen
		// was in front; without it the later result branches would find it null.
		if (savedInstanceState != null)
			photoUri = savedInstanceState.getParcelable("photoUri");
		tv_nickname.setText(user.getNickname());
		// The avatar URL is Img_URL plus the stored image name; after an upload the code builds it
		// from Url_per instead.
		kjBitmap.display(img_userlogo, URL_Utils.Img_URL + user.getImg());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate under the same key.
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	public void setRootView() {

	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void OnSettingClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.ly_nickname:
			intent=new Intent(this, NickNameActivity.class);
			intent.putExtra("nickname", tv_nickname.getText().toString());
			// The current nickname is passed in, and the edited value comes back under the same
			// key in the RESULT_NICKNAME branch.
			startActivityForResult(intent, RESULT_NICKNAME);
			break;
		case R.id.ly_rdimg_userlogo_set:

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupWindowView = inflater.inflate(R.layout.pop_dialog, null);
			// Full width and 260 dp high, converted to pixels; the true flag makes the popup
			// focusable.
			popupWindow = new PopupWindow(popupWindowView,
					LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 260),
					true);

			// An empty background drawable lets the focusable popup close on outside touches and
			// the back key.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setAnimationStyle(R.style.popupAnimation);

			btn1 = (Button) popupWindowView.findViewById(R.id.Button1);
			btn2 = (Button) popupWindowView.findViewById(R.id.Button2);
			btn_cancel = (Button) popupWindowView.findViewById(R.id.cancleButton);

			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			// Button1 starts the gallery pick and Button2 the camera; both go through
			// doHandlerPhoto, which prepares photoUri first.
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					doHandlerPhoto(PIC_FROM_IMAGE);

				}

			});

			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					doHandlerPhoto(PIC_FROM_CAMERA);
				}

			});

			popupWindow.showAtLocation(img_userlogo, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.feedback:
			intent = new Intent(this,WebActivity.class);
			intent.putExtra("url", URL_Utils.FEEDBACK_URL+"?token="+FileUtil.getToken(this));
			startActivity(intent);
			break;
		case R.id.about_us:
			intent=new Intent(this,WebActivity.class);
			intent.putExtra("url",URL_Utils.ABOUTUS_URL);
			startActivity(intent);
			break;
		case R.id.btn_logout:
			HttpParams params=new HttpParams();
			// The timestamp is the current time in milliseconds as a string. The sign is computed
			// after timestamp and token are put, so it has to be added last.
			params.put("timestamp", new Date().getTime()+"");
			params.put("token", FileUtil.getToken(this));
			try {
				params.put("sign", URL_Utils.createSign(params, false));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			httpUtil.post(URL_Utils.LOGOUT_URL, params, new HttpCallBack(){

				@Override
				public void onPreStart() {
					super.onPreStart();
					progDlg.show();
				}

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					JsonResult json=gson.fromJson(t, JsonResult.class);
					KJLoger.debug(t);
					// Codes 1, -13 and -12 all count as a finished logout: FileUtil.Logout runs
					// and the screen closes. Any other code only shows a failure toast.
					if(json.getCode()==1||json.getCode()==-13||json.getCode()==-12){
						showToast(SettingActivity.this, "注销成功");
						FileUtil.Logout(SettingActivity.this);
						finish();
					}else{
						showToast(SettingActivity.this, "注销失败");
					}
				}

				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				// Hides the progress dialog that onPreStart showed.
				progDlg.dismiss();
				}
				
			});
			
			break;
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PIC_FROM_CAMERA:
			try {
				// A cancelled shot is ignored; otherwise the picture already written to photoUri
				// goes to the system crop screen.
				if (resultCode == RESULT_OK)
					cropImageUriByTakePhoto();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case PIC_FROM_LOCALPHOTO:
			try {
				// This branch reads only photoUri, never data, which is why the gallery branch can
				// call it directly with null data.
				if(photoUri==null||resultCode!=RESULT_OK){
					return;
				}
				// decodeUriAsBitmap returns null on a read error; that leaves the avatar view
				// empty, but the upload still goes ahead.
				Bitmap bitmap =decodeUriAsBitmap(photoUri); 
				img_userlogo.setImageBitmap(bitmap);
				if (popupWindow != null)
					popupWindow.dismiss();
				HttpParams params=new HttpParams();
				// The file itself is sent as imgFile, together with timestamp, token and the sign
				// computed from the params.
				params.put("imgFile",new File(photoUri.getPath()));
				KJLoger.debug(photoUri.getPath());
				params.put("timestamp", new Date().getTime()+"");
				params.put("token", FileUtil.getToken(this));
				try {
					params.put("sign", URL_Utils.createSign(params, false));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				httpUtil.cleanCache();
				httpUtil.post(URL_Utils.UPDATE_URL, params, new HttpCallBack(){

					@Override
					public void onPreStart() {
						super.onPreStart();
						progDlg.show();
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						KJLoger.debug(t);
						JsonResult json=gson.fromJson(t, JsonResult.class);
						// On code 1 only the image name from the response is merged into the
						// stored Userinfo, leaving its other fields as they were, and the view
						// reloads from the new URL.
						if(json.getCode()==1){
								Userinfo user=FileUtil.getUserInfo(SettingActivity.this);
								Userinfo u=(Userinfo) URL_Utils.Json2Obj(gson, json, Userinfo.class);
								user.setImg(u.getImg());
								FileUtil.saveUserInfo(SettingActivity.this, user);
								kjBitmap.display(img_userlogo, URL_Utils.Url_per+user.getImg());
								showToast(SettingActivity.this, "更新成功");
							}else{
								showToast(SettingActivity.this, "更新失败");
							}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						progDlg.dismiss();
					}
					
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case PIC_FROM_IMAGE:
			// The result code is not checked here; a cancelled pick returns null data and nothing
			// happens.
			if (data != null) { 
	            Uri uri=data.getData();
				if (uri!=null&&uri.toString().contains("content://")) {
					img_userlogo.setImageURI(data.getData());
					bitmap=((BitmapDrawable)img_userlogo.getDrawable()).getBitmap();
	            try {
					// Write the picked image to photoUri before cropping/uploading
					OutputStream os=new FileOutputStream(photoUri.getPath());
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();
					// On brands whose name contains mi or oppo, the picker was asked to crop, so
					// the file goes straight to upload. Elsewhere CropImageActivity crops it and
					// reports back under PIC_FROM_LOCALPHOTO.
					if (Build.BRAND.contains("mi")||Build.BRAND.contains("oppo")) {
						onActivityResult(PIC_FROM_LOCALPHOTO,RESULT_OK,null);
					}else{
						File f=new File(photoUri.getPath());
						Intent intent=new Intent(this, CropImageActivity.class);
						intent.putExtra("path", f.getAbsolutePath());
						startActivityForResult(intent, PIC_FROM_LOCALPHOTO);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				}else if (Build.BRAND.contains("mi")||Build.BRAND.contains("oppo")) {
					onActivityResult(PIC_FROM_LOCALPHOTO,RESULT_OK,null);
					
				}
	        }
			break;
		case RESULT_NICKNAME:
			// Only an OK result is sent, and the new nickname is read from the returned extras.
			if(resultCode==RESULT_OK){
				HttpParams params=new HttpParams();
				params.put("nickname", data.getExtras().getString("nickname"));
				params.put("timestamp", new Date().getTime()+"");
				params.put("token", FileUtil.getToken(this));
				try {
					params.put("sign", URL_Utils.createSign(params, false));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				httpUtil.cleanCache();
				httpUtil.post(URL_Utils.UPDATE_URL, params, new HttpCallBack(){

					@Override
					public void onPreStart() {
						super.onPreStart();
						progDlg.show();
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						JsonResult json=gson.fromJson(t, JsonResult.class);
						if(json.getCode()==1){
							Userinfo user=FileUtil.getUserInfo(SettingActivity.this);
							Userinfo u=(Userinfo) URL_Utils.Json2Obj(gson, json, Userinfo.class);
							user.setNickname(u.getNickname());
							FileUtil.saveUserInfo(SettingActivity.this, user);
							// The label shows the submitted nickname, while the stored Userinfo
							// takes the one from the response.
							tv_nickname.setText(data.getExtras().getString("nickname"));
							showToast(SettingActivity.this, "更新成功");
						}else{
							showToast(SettingActivity.this, "更新失败");
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						progDlg.dismiss();
					}
					
				});
				
			}
			break;

		default:
			break;
		}
	}

	/**
	 * type is PIC_FROM_IMAGE for the gallery; any other value opens the camera.
	 */
	private void doHandlerPhoto(int type) {
		try {
			File pictureFileDir = new File(Environment.getExternalStorageDirectory(), "/upload");
			if (!pictureFileDir.exists()) {
				pictureFileDir.mkdirs();
			}
			File picFile = new File(pictureFileDir, "upload.jpg");
			// An existing upload.jpg is deleted and recreated, so each attempt starts from an
			// empty file at the same path.
			if (!picFile.exists()) {
				picFile.createNewFile();
			}else{
				picFile.delete();
				picFile.createNewFile();
			}
			
			// photoUri is set before either intent starts, since both write into this file and
			// every later result branch reads it.
			photoUri = Uri.fromFile(picFile);
			if (type == PIC_FROM_IMAGE) {
				Intent intent = getCropImageIntent();
				startActivityForResult(intent, PIC_FROM_IMAGE);
			}
			else {

				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(cameraIntent, PIC_FROM_CAMERA);
			}
		} catch (Exception e) {
			// Any failure, such as an unwritable directory, is only logged, and no intent is
			// started.
			Log.i("HandlerPicError", "处理图片出现错误");
		}
	}

	public Intent getCropImageIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		setIntentParams(intent);
		return intent;
	}
	
	private void cropImageUriByTakePhoto() {
		// Runs the system crop action on the camera picture, writing back to the same photoUri and
		// reporting under PIC_FROM_LOCALPHOTO.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		setIntentParams(intent);
		startActivityForResult(intent, PIC_FROM_LOCALPHOTO);
	}

	private void setIntentParams(Intent intent) {
		// The crop flag is set only for brands containing mi or oppo. The other extras ask for a
		// 1:1 crop scaled to 200 by 200 pixels.
		if (Build.BRAND.contains("mi")||Build.BRAND.contains("oppo")) {
			intent.putExtra("crop", "true");
		}
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		// Setting return-data to false together with EXTRA_OUTPUT makes the result land in
		// photoUri's file rather than in the returned intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}

	/**
	 * Reads the Uri through the content resolver and returns null when opening or reading fails;
	 * BitmapFactory also yields null for undecodable data.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	
}
