/*
 * Installs bundled time zone data files from the app's assets into a system or data zoneinfo
 * directory through root shell commands, and can also extract those assets or back up the
 * installed directory to external storage. Each public operation hands its work to
 * ProgressHandler.run, which shows a wait dialog and starts a new thread. The worker reports back
 * through the same handler with alerts and toasts, then calls setProgressEnd. Installation first
 * writes and inspects a test file to check that root writes land with mode 644 and a root owner.
 * Only then does it copy the real files, remounting the system partition read-write around them
 * when that is the target.
 */
package com.pellezo.timezonefixer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileInstaller {
	private final String FNameDat = "zoneinfo.dat";
	private final String FNameIdx = "zoneinfo.idx";
	public static final String FNameTzdata = "tzdata";
	public static final String FNameVer = "zoneinfo.version";
	private final String FNameTest = "test.file";
	public static final String TGT_PathSystem = "/system/usr/share/zoneinfo/";
	public static final String TGT_PathData = "/data/misc/zoneinfo/";
	/**
	 * True on API 18 (JELLY_BEAN_MR2) and later; it picks the single tzdata asset over the dat,
	 * idx and version trio, for both install and extract.
	 */
	public static final boolean _is43 = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2);  
	
	private String _pathToInstall;	
	
	private ProgressHandler _ph;
	private Context _cx;
	private boolean _doRemount;
	
	/**
	 * isToData picks the target directory. Only the system target sets _doRemount, so only an
	 * install to the system partition is wrapped in a read-write remount.
	 */
	public FileInstaller(Context cx, boolean isToData){
		this._cx = cx;
		_ph = new ProgressHandler(_cx);
		if (isToData){
			_pathToInstall = TGT_PathData;
			_doRemount = false;
		}else{
			_pathToInstall = TGT_PathSystem;
			_doRemount = true;
		}
	}
	
	/**
	 * Only checks that the data zoneinfo directory exists; it never creates it.
	 */
	public static boolean canInstallToData(){
		File f = new File(TGT_PathData);
		return f.exists();
	}

	private AlertDialog.Builder initBuilder(){
		return new AlertDialog.Builder(_cx)
		.setTitle(R.string.app_name_inst);
	}
	
	/**
	 * Runs on the worker thread and returns true only when root is available and the test-file
	 * check gives 0. The real copies run only after that check passes, and their outcome does not
	 * change the result. Any exception becomes a long toast and a false result.
	 */
	private final boolean doInstallApp(){
		boolean res = false;
		try {
		ShellCommand2 su = new ShellCommand2();
		if (!su.canSU()){
			_ph.setAlert(
					initBuilder()
					.setMessage(R.string.alertRootRequired)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {				
						public void onClick(DialogInterface arg0, int arg1) { }
					})
			);
		}else{
			ShellCommand2.SystemPartitionInfo mountInfo = null;
			if (_doRemount){
				// The remount comes before the test file, so the test writes to the same mounted
				// partition the real files will go to.
				mountInfo = su.remountSystemRW();
			}
			
			int errorCode = copyTestFile(su);
			if (errorCode==0){
				if (_is43){
					copyFile(su, FNameTzdata);
				}else{
					copyFile(su, FNameDat);
					copyFile(su, FNameIdx);
					copyFile(su, FNameVer);
				}				
			}
			// The partition is set back to read-only even when the test failed, using the info
			// captured by the remount.
			if (_doRemount){
				su.remountSystemRO(mountInfo);
			}
			String log = su.getLog();
			
			if (errorCode!=0){
				// The shell log is saved only on failure, and the returned path is appended to the
				// alert text.
				String fName = writeLog(log);
				
				// Code 1 means the test file never appeared; on HTC devices that case gets its own
				// message, while every other code is shown as a number.
				if (errorCode==1 && Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).equals("HTC")){
					 _ph.setAlert(
							initBuilder()
							.setMessage(_cx.getResources().getString( R.string.alertNoRightsHTC
							)+"\n"+_cx.getResources().getString(R.string.lbLogFile)
							+fName)
							.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) { }
							})
					);
				}else{
					 _ph.setAlert(
							initBuilder()
							.setMessage(_cx.getResources().getString(R.string.alertNoRights)+" "+errorCode+"\n"+
										_cx.getResources().getString(R.string.lbLogFile)
										+fName
							)
							.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {								
								public void onClick(DialogInterface arg0, int arg1) { }
							})
					);					
				}								
			}else{
				res=true;
			}
		}
		}catch(Exception ex){
			_ph.setToast(ex.getMessage(), Toast.LENGTH_LONG);
		}
		return res;
	}
	
	/**
	 * Writes a one-byte temp file in the app's own tmp directory, then queues a root cat into the
	 * target and a chmod 644, and checks the result from the app side. Codes: 0 ok, 1 absent, 11
	 * absent in the data path even after chmod 755, 2 unreadable, 5 ls gave no output, 3 mode not
	 * -rw-r--r--, 4 owner not root or 1.
	 */
	private int copyTestFile(ShellCommand2 su) throws IOException, FileNotFoundException{
		File f = new File(_pathToInstall+FNameTest);
		ShellCommand2.Scripter suCmd = su.new Scripter();
		if (f.exists()){
			// The stale test file is removed in the same root script, so an old copy cannot make
			// the existence check pass.
			suCmd.append("rm "+_pathToInstall+FNameTest);
		}
			
		File tempFile = File.createTempFile(FNameTest, "", _cx.getDir("tmp", Context.MODE_WORLD_READABLE));
		OutputStream os = new FileOutputStream(tempFile.getAbsolutePath());
		os.write(1);	
		os.flush();
		os.close();		
		
		suCmd.append(  "cat \""+tempFile.getAbsolutePath()+"\" > "+_pathToInstall+FNameTest);
		suCmd.append(  "chmod 644 "+_pathToInstall+FNameTest);
		// The queued rm, cat and chmod lines are sent together by suExec; the temp file must still
		// exist until this returns.
		suCmd.suExec();

		tempFile.delete();

		
		File testFile = new File(_pathToInstall+FNameTest);
		int errorCode = 0;

		if (!testFile.exists() && _pathToInstall.equals(TGT_PathData)){
			// The data directory may lack execute rights; retry after chmod 755.
			su.runWaitFor("chmod 755 "+_pathToInstall);
			if (!testFile.exists()){
				errorCode=11;
			}
		}
		
		// Setting 1 only while the code is still 0 keeps the more specific code 11 from the
		// data-path retry.
		if (!testFile.exists()) {
			if (errorCode==0){
				errorCode = 1;
			}
		} else if (!testFile.canRead()) {
			errorCode = 2;// Can`t Read 
		}else {
			// Verify the rights and owner of the written file.
			String out = su.runWaitForCust("ls -l "+_pathToInstall+FNameTest).stdout;
			if (out==null){
				errorCode=5;// ls gave no output
			}else{				
				if (!out.contains("-rw-r--r--")){
					errorCode=3; // Wrong right			
				}else{
					// Owner must be root or 1
					String[] splitOut = out.split("[\\s\\t]+");
					if (!"root".equals(splitOut[1]) && !"1".equals(splitOut[1])){
						errorCode=4;// Wrong user
					}
				}
			}
		}
		
		// The test file is removed whatever the result, so it never stays in the zoneinfo
		// directory.
		if (testFile.exists()) {
			su.runWaitFor("rm "+_pathToInstall+FNameTest);
		}
		return errorCode;
	}
	/**
	 * Uses the same temp-file, cat and chmod 644 path as the test, with the asset streamed in. The
	 * copied file is not checked afterwards.
	 */
	private void copyFile(ShellCommand2 su, String fName) throws IOException, FileNotFoundException{			
			InputStream is = _cx.getAssets().open(fName);
			File f = new File(_pathToInstall+fName);
			ShellCommand2.Scripter suCmd = su.new Scripter();
			if (f.exists()){
				suCmd.append("rm "+_pathToInstall+fName);
			}
				
			File tempFile = File.createTempFile(fName, "", _cx.getDir("tmp", Context.MODE_WORLD_READABLE));
			OutputStream os = new FileOutputStream(tempFile.getAbsolutePath());
			
			copyFileBody(is,os);	
			is.close();
			os.flush();
			os.close();
			
			suCmd.append(  "cat \""+tempFile.getAbsolutePath()+"\" > "+_pathToInstall+fName);
			suCmd.append(  "chmod 644 "+_pathToInstall+fName);
			suCmd.suExec();
	
			tempFile.delete();				
	}
	
	/** Writes the log to external storage. @return absolute path of the log file, or null without SD card. */
	private String writeLog(String log){
		String res = null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			_ph.setToast(R.string.alertNoSDCard, Toast.LENGTH_SHORT);
		}else{
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File f = new File(storagePath+"/timezone/"+"debuglog");
			// mkdirs first makes debuglog itself a directory. The exists check then deletes that
			// empty directory, or an older log file, so that createNewFile can make a plain file
			// at that path.
			f.mkdirs();
			if (f.exists()){
				f.delete();
			}
			try{
				f.createNewFile();
				FileOutputStream os = new FileOutputStream(f);
				os.write(log.getBytes());
				os.close();			
			}catch(Exception ex){}
			res= f.getAbsolutePath();
		}		
		return res; 
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1. It closes neither stream; callers do.
	 */
	private void copyFileBody(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[4096];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	/** <p>Installs the bundled files in a background thread.
	<p> displayMessages - show a message when the installation succeeded. */
	public void processInstallFiles(final boolean displayMessages, final Runnable end){		
		// The wait dialog is shown on the calling thread and the install runs on a new one.
		_ph.run(new Runnable() {
            @Override
            public void run() {
            	processInstallFilesInternal(displayMessages, end);
            }
		});
	}
	/**
	 * Order matters: the success alert is queued first, then the dialog dismissal, then end. The
	 * handler processes them in that order, so end runs after the dialog is gone.
	 */
	private void processInstallFilesInternal(final boolean displayMessages, final Runnable end){		
			if (doInstallApp() && displayMessages){
				_ph.setAlert(
						initBuilder().setMessage(R.string.alertInstalledApp)
							.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
								})
				);				
			}
			_ph.setProgressEnd();
			
			if (end!=null){
				// end is posted through the handler, so it runs on the handler's thread rather
				// than on this worker.
				_ph.setRun(end);
			}			
	}
	/** Extracts the bundled files to external storage. */
	public void extractFiles(){
		_ph.run(new Runnable() {
            @Override
            public void run() {
            	extractFilesInternal();
            	_ph.setProgressEnd();
            }
		});
	}
	/** Returns the version of the bundled package, read from the first 5 bytes of the version asset. */
	private static String _storedPackageVersion;
	/**
	 * The cached value is a static field shared by all instances. The first call decodes the first
	 * 5 bytes of the version asset as Cp1251. An IOException caches "error" instead, which then
	 * also names the extract folder.
	 */
	public String getStoredPackageVersion(){
		if (_storedPackageVersion==null){
			try {
				InputStream is = _cx.getAssets().open(FNameVer);			
				byte[] buf = new byte[16];
				is.read(buf,0, 5);
				_storedPackageVersion= new String(buf, 0, 5, "Cp1251");
				is.close();	
			} catch (IOException e) {
				_storedPackageVersion= "error";
			}				
		}
		return _storedPackageVersion;
	}
	
	private void extractFilesInternal(){
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			_ph.setToast(R.string.alertNoSDCard, Toast.LENGTH_SHORT);
		}else{
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The extract folder is /timezone/<stored version>/ on external storage, created if
			// missing.
			File f = new File(storagePath+"/timezone/"+getStoredPackageVersion()+"/");
			f.mkdirs();
			
			try{
			// An IOException from any extractFile call skips the success alert and is shown as a
			// toast instead.
			if (_is43){
				extractFile(FNameTzdata, f,_cx);
			}else {
				extractFile(FNameDat, f, _cx);
				extractFile(FNameIdx, f, _cx);
				extractFile(FNameVer, f, _cx);
			}
			
			String result = _cx.getResources().getString(R.string.alertExtractSuccess)
			+"\n"+f.getAbsolutePath();						
			
			_ph.setAlert(initBuilder()
			.setMessage(result)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface arg0, int arg1) { }
			})
			);					
			}catch(IOException ex){
				_ph.setToast(ex.getMessage(), Toast.LENGTH_LONG);
			}

		}			
	}
	
	private void extractFile(String fName, File outDir, Context cx) throws IOException{
		// A missing asset or a write failure stops the extract; the files before it stay written.
		InputStream is = cx.getAssets().open(fName);
		try{
			File res = new File(outDir.getAbsolutePath()+"/"+fName);
			OutputStream os = new FileOutputStream(res);
			// The nested finally blocks close the output and then the input even when the copy
			// throws.
			try{
				copyFileBody(is, os);
			}finally{
				os.close();
			}
		}finally{
			is.close();
		}
	}
	/**
	 * Copies the installed files to external storage.
	 * @param installedVersion - name of the backup folder under /timezone/
	 */	
	public void backupFiles(final String installedVersion){
		_ph.run(new Runnable() {
            @Override
            public void run() {
            	backupFilesInternal(installedVersion);
            	_ph.setProgressEnd();
            }
		});
	}
	/**
	 * Runs through shExec, not suExec. It clears the backup folder, then cats each entry that the
	 * app can list in the target directory into it. Success means only that the folder is
	 * non-empty afterwards.
	 */
	private void backupFilesInternal(final String installedVersion){
		ShellCommand2 cmd = new ShellCommand2();
		ShellCommand2.Scripter scripter = cmd.new Scripter(); 
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			_ph.setToast(R.string.alertNoSDCard, Toast.LENGTH_SHORT);
		}else{
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File f = new File(storagePath+"/timezone/"+installedVersion+"/");
			f.mkdirs();		
			// The asterisk is outside the quotes, so the shell expands it to the folder's
			// contents.
			scripter.append("rm \""+f.getAbsolutePath()+"/\"*");	
			File sys = new File(_pathToInstall);			
			File[] files = sys.listFiles();
			// listFiles gives null when the directory cannot be read; then only the rm runs, and
			// the empty folder leads to the failure message.
			if (files != null){
				for (File curr:files){
						scripter.append("cat "+curr.getAbsolutePath()+" > \""+f.getAbsolutePath()+"/"+curr.getName()+"\"");
				}
			}
			scripter.shExec();
			String result;
			File[] res = f.listFiles();			
			result = _cx.getResources().getString(R.string.alertBackupSuccess)
							+"\n"+f.getAbsolutePath();
			if (res==null || res.length==0){
				result = _cx.getResources().getString(R.string.alertBackupFailed)
				+"\n"+f.getAbsolutePath();				
			}
			_ph.setAlert(initBuilder()
			.setMessage(result)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface arg0, int arg1) { }
			})
			);		
		}			
	}	
}
