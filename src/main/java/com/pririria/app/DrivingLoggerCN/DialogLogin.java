/*
 * Shows a login dialog, checks the entered name and password against the server on a worker
 * thread, and stores the pair through MyPreference once it is accepted. The static tryLogin is the
 * entry point. If no user is stored, it opens the dialog at once. Otherwise it checks the stored
 * pair in the background and only reopens the dialog if the server rejects it. The sign button
 * hands over to DialogSign.
 */
package com.pririria.app.DrivingLoggerCN;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.request.Request;

public class DialogLogin implements View.OnClickListener
{

	private Dialog	mDialog			= null;
	private Activity	mActivity		= null ;
	private View mTextEntryView		= null ;
	
	private EditText	mEditTextName	= null ;
	private EditText	mEditTextPass	= null ;

	/**
	 * Bound to the looper of the thread that constructs this dialog, so failure alerts posted from
	 * the worker thread run back on that thread.
	 */
	private Handler	mHandler		= new Handler();
	
	/**
	 * The layout is inflated without a parent and set as the content of a cancelable themed
	 * dialog. initView and setListener must run after this because both look up views in
	 * mTextEntryView.
	 */
	public DialogLogin(Activity activity)
	{
		mActivity = activity ;
		mTextEntryView  =   LayoutInflater.from(activity).inflate(R.layout.dialog_login, null) ;

		mDialog         =   new Dialog(activity, R.style.Theme_CustomDialog ) ;
		mDialog.setCancelable(true) ;
		mDialog.setContentView(mTextEntryView) ;
		
		initView() ;
		setListener() ;
	}


	private void setListener()
	{
		View        buttonSign  = mTextEntryView.findViewById(R.id.Button_Sign);
        View        buttonLogin = mTextEntryView.findViewById(R.id.Button_Login);
        View        buttonClose = mTextEntryView.findViewById(R.id.Button_Close);

        buttonClose.setOnClickListener(this);
		buttonSign .setOnClickListener(this);
		buttonLogin.setOnClickListener(this);
		
        // Only the login and sign buttons get pressed-state drawables; the close button just
        // handles clicks.
        MyViews.setViewTouchListener(buttonLogin, R.drawable.login_btn, R.drawable.login_btn_click) ;
        MyViews.setViewTouchListener(buttonSign , R.drawable.login_btn, R.drawable.login_btn_click) ;
		
	}

	private void initView()
    {
		mEditTextName  = (EditText) mTextEntryView.findViewById(R.id.EditText_UserName);
		mEditTextPass  = (EditText) mTextEntryView.findViewById(R.id.EditText_PassWord);
    }
	
	public void dismiss()
	{
		if (mDialog != null)
			mDialog.dismiss();
	}
	

	public void Show()
	{
		mDialog.show() ;
	}

	@Override
	public void onClick(View v)
    {
		switch (v.getId())
        {
		case R.id.Button_Close:
			this.dismiss() ;
			break ;
		  
        case R.id.Button_Login:
        	
            // The field text is read here on the calling thread and captured as final locals, so
            // the worker thread never reads the EditText views.
            final ProgressDialog progressDialog = ProgressDialog.show( mActivity, mActivity.getString(R.string.wait), mActivity.getString(R.string.wait) ) ;
        	final String userName = mEditTextName.getText().toString() ;
        	final String userPass = mEditTextPass.getText().toString() ;
            
        	Thread t = new Thread() 
        	{
        		public void run()
        		{
        			// The blocking verification runs off the calling thread, and the progress
        			// dialog is closed whether it succeeds or fails.
        			boolean isLogin = Request.sendVerifyUser(userName, userPass) ;
        			progressDialog.dismiss() ;
        			
        			if(isLogin)
        			{	
        				// Only an accepted pair is stored, which lets a later tryLogin verify it
        				// without showing the dialog.
        				MyPreference.saveUser(mActivity, userName, userPass) ;
        				DialogLogin.this.dismiss() ;
        			}			
        			else
        			{
        				mHandler.post( new Runnable()
        				{
        					public void run() 
        					{
        						MyViews.alertMessage(mActivity, mActivity.getString(R.string.account_or_password_incorrect)) ;						
        					}
        				}) ;
        			}      			
        		}
        	};
        	t.start();
            break ;
            
        case R.id.Button_Sign:
        	
        	// Switching to registration closes this dialog; DialogSign saves the credentials
        	// itself when registration succeeds.
        	DialogSign ds = new DialogSign(mActivity) ;
        	ds.Show() ;
        	this.dismiss() ;
        	break ;
        }
    }

	
	/**
	 * When stored credentials are accepted, nothing is shown apart from the progress dialog.
	 */
	public static void tryLogin( final Activity activity )
	{
		if( !MyPreference.hasUser(activity) )
        {
        	DialogLogin dl = new DialogLogin(activity) ;
        	dl.Show() ;
        }
        else
        {
        	final ProgressDialog progressDialog = ProgressDialog.show( activity, activity.getString(R.string.verification), activity.getString(R.string.verification) ) ;
        	Thread t = new Thread() 
        	{
        		public void run()
        		{
        			boolean isLogin = Request.sendVerifyUser(MyPreference.getUserName(activity), MyPreference.getUserPass(activity)) ;
        			progressDialog.dismiss() ;
        			if(!isLogin)
        			{
        				// Overwrites the rejected pair with nulls before the dialog asks for new
        				// credentials.
        				MyPreference.saveUser(activity, null, null) ;
        				// stored credentials rejected: ask again on the UI thread
        				final Handler handler = new Handler(Looper.getMainLooper());
        				// The main looper is named explicitly because this static method has no
        				// mHandler to post through.
        				handler.post(new Runnable() { public void run() {
        	            DialogLogin dl = new DialogLogin(activity);
        	            dl.Show();  }});                
	            }
            }
        	};
            t.start();
        }
	}

}
