/*
 * Carries UI actions from worker threads to the thread that called run. Each set* method puts a
 * command code under key "1" in a Message bundle: 1 dismiss, 2 set text, 3 toast, 4 show alert, 5
 * run. The Handler performs that action when it handles the message. The alert builder and the
 * runnable travel in fields rather than in the bundle, so the handler uses whatever the field
 * holds at handling time.
 */
package com.pellezo.timezonefixer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ProgressHandler {
	private Handler _progressHandler;
	private ProgressDialog _progressDialog;
	private Context _cx;
	private AlertDialog.Builder _lastAlert;
	private Runnable _directRun;
	
	public ProgressHandler(Context _cx) {
		super();
		this._cx = _cx;
	}	

    /**
     * Before the first run call there is no handler, and this message is dropped silently.
     */
    public void setProgressEnd(){
    	//from another thread
				Message m = new Message();					
				
				Bundle b = new Bundle();
				b.putInt("1", 1);
				m.setData(b);			
				if (_progressHandler!=null){
					_progressHandler.sendMessage(m);
				}
	}
    public void setProgressText(CharSequence text){
    	Message m = new Message();					
		
			Bundle b = new Bundle();
			b.putInt("1", 2);
			b.putCharSequence("2", text);
			m.setData(b);			
			if (_progressHandler!=null){
				_progressHandler.sendMessage(m);
			}
    }
    /** period is a Toast duration, see {@link Toast#makeText(Context, CharSequence, int)}*/
    public void setToast(CharSequence text, int period){
    	Message m = new Message();					
		
		Bundle b = new Bundle();
		b.putInt("1", 3);
		b.putCharSequence("t", text);
		b.putInt("p", period);
		m.setData(b);			
		if (_progressHandler!=null){
			_progressHandler.sendMessage(m);
		}
    }
    /** period is a Toast duration, see {@link Toast#makeText(Context, CharSequence, int)}*/
    public void setToast(int textId, int period){
    	Message m = new Message();					
		
		Bundle b = new Bundle();
		b.putInt("1", 3);
		b.putCharSequence("t", _cx.getResources().getString(textId));
		b.putInt("p", period);
		m.setData(b);			
		if (_progressHandler!=null){
			_progressHandler.sendMessage(m);
		}
    }
    public void setAlert(AlertDialog.Builder builder){
    	Message m = new Message();					
		
		Bundle b = new Bundle();
		b.putInt("1", 4);
		_lastAlert = builder;
		
		m.setData(b);			
		if (_progressHandler!=null){
			_progressHandler.sendMessage(m);
		}
    }
    
    public void setRun(Runnable run){
    	Message m = new Message();					
		
		Bundle b = new Bundle();
		b.putInt("1", 5);
		_directRun = run;
		
		m.setData(b);			
		if (_progressHandler!=null){
			_progressHandler.sendMessage(m);
		}
    }
    
    private void initProgressHandler(){
    	if (_progressHandler ==null){
    		_progressHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					int command = msg.getData().getInt("1");
					// Clearing the field makes any later dismiss or text message for this dialog a
					// no-op.
					if (command==1 && _progressDialog!=null){
						_progressDialog.dismiss();
						_progressDialog = null;
					}
					if (command==2 && _progressDialog!=null){
						_progressDialog.setMessage(msg.getData().getCharSequence("2"));
					}
					if (command==3){
						 Toast.makeText(_cx, msg.getData().getCharSequence("t"), msg.getData().getInt("p")).show();
					}
					if (command==4){
						_lastAlert.show();
					}
					if (command==5){
						_directRun.run();
					}
				}
			};			
    	}
    }
	
	public void run(final Runnable r){
		// The dialog has an empty title, is indeterminate and cannot be cancelled, so only code 1
		// closes it.
		_progressDialog =  ProgressDialog.show(_cx, "" , 
                _cx.getResources().getString(R.string.pbWait), true, false);

		// Handler() binds to the calling thread's Looper, so run must be called from a Looper
		// thread such as the UI thread. It is created once and reused.
		initProgressHandler();

		new Thread(r).start();
	}
}
