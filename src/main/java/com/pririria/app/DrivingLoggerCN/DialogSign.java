/*
 * Shows a registration dialog with name, password and confirmation fields. It checks the input
 * locally and sends the registration request on a worker thread. When registration succeeds, the
 * new credentials are stored through MyPreference, just as a login would store them. A click on
 * the sign button first goes through check(), then the confirmation comparison, and only then
 * starts the request, so a failure at either step stops before any network call.
 */
package com.pririria.app.DrivingLoggerCN;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.request.Request;

public class DialogSign implements View.OnClickListener 
{

	private Dialog  mDialog = null ;
	private Activity mActivity = null ; 
	private View 	mTextEntryView = null ;
	/**
	 * Bound to the constructing thread's looper; the worker thread posts the failure alert through
	 * it.
	 */
	private Handler		mHandler			= new Handler();
	
	private EditText	mEditTextName		= null ;
	private EditText	mEditTextPass		= null ;
	/**
	 * Holds the confirmation entry, which must equal the password exactly before any request is
	 * made.
	 */
	private EditText	mEditTextChkPass	= null ;


	public DialogSign(Activity activity)
	{
		mActivity = activity ;
		
		mTextEntryView  =   LayoutInflater.from(activity).inflate(R.layout.dialog_sign, null) ;
		
		mDialog         =   new Dialog(activity, R.style.Theme_CustomDialog ) ;
		
		mDialog.setCancelable(true) ;
		
		mDialog.setContentView(mTextEntryView) ;
		
		initView() ;
		setListener() ;

	}


	private void setListener()
	{
		View        buttonSign  = mTextEntryView.findViewById(R.id.Button_Sign);
        View        buttonClose = mTextEntryView.findViewById(R.id.Button_Close);

        buttonClose.setOnClickListener(this);
		buttonSign .setOnClickListener(this);
		
        // Only the sign button swaps drawables on touch.
        MyViews.setViewTouchListener(buttonSign , R.drawable.login_btn, R.drawable.login_btn_click) ;
        
		
	}

	private void initView()
    {
		mEditTextName		=	(EditText) mTextEntryView.findViewById(R.id.EditText_UserName ) ;
		mEditTextPass		=	(EditText) mTextEntryView.findViewById(R.id.EditText_PassWord ) ;
		mEditTextChkPass	=	(EditText) mTextEntryView.findViewById(R.id.EditText_CheckPassWord ) ;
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
			this.dismiss();
			break;
			
        case R.id.Button_Sign:
        	// check() shows its own alert when it fails, so a false result needs no further
        	// handling here.
        	if( check() )
        	{
        		final String userName = mEditTextName.getText().toString() ;
        		final String userPass = mEditTextPass.getText().toString() ;  
                
        		// Writes the lower-cased name back into the field, while the captured userName
        		// keeps the text as typed.
        		mEditTextName.setText(userName.toLowerCase()) ;
        		/* Confirm the Password */
        		if(!mEditTextChkPass.getText().toString().equals(userPass) )
                {
                	// A mismatch such as "abcdef12" against "abcdef13" alerts and breaks before
                	// the progress dialog or thread is created. The comparison is case-sensitive.
                	MyViews.alertMessage(mActivity, mActivity.getString(R.string.recheck_password)) ;
                	break ;
                }
        		
        		final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.wait), mActivity.getString(R.string.wait)) ;
        		
        		Thread t = new Thread() 
        		{
                	public void run()
                	{
                		// Sends the pid stored in preferences along with the name and password.
                		// The call blocks, so it runs on the worker thread.
                		boolean isLogin = 
                			Request.sendUserReg( MyPreference.getPid(mActivity), userName, userPass) ;

                		progressDialog.dismiss() ;
        			
                		if(isLogin)
                		{
                		    // Storing the pair on success leaves the user signed in after
                		    // registering.
                		    MyPreference.saveUser( mActivity, userName, userPass ) ;
                		    DialogSign.this.dismiss() ;
                		}
                		else
                		{
                		    mHandler.post( new Runnable()
                			{
                			    public void run()
                			    {
                			    	MyViews.alertMessage(mActivity, mActivity.getString(R.string.registration_failed)) ;
                			    }
                			}) ;
                		}     		
                	} 
        		} ;
        		t.start();
        	}
        	break;
        }

	}
	
	/**
	 * Both fields need at least six chars and the name must start with a letter. For example,
	 * "driver1"/"secret" passes, while "1driver"/"secret" gets the start_with_letter alert.
	 */
	private boolean check()
	{
		final String userName = mEditTextName.getText().toString() ;
		final String userPass = mEditTextPass.getText().toString() ;
		if( userName.length()>=6 && userPass.length()>=6)
        {
			// Only the first char is checked, so "a12345" passes.
			char ch = userName.charAt(0) ;
			if( !Character.isLetter(ch) )
			{
				MyViews.alertMessage(mActivity, mActivity.getString(R.string.start_with_letter)) ;
				return false ;
			}
			else
			{	
				return true ;					
			}	
        }
		else
		{
			// Reached when either field is shorter than six chars, e.g. "abcde".
			MyViews.alertMessage(mActivity, mActivity.getString(R.string.be_six_char)) ;
			return false ;
		}
	}

}
