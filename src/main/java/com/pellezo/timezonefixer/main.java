/*
 * An Activity that shows the app version, the stored package version, the current time zone and
 * the installed zone-data version, and that installs, backs up or extracts files through
 * FileInstaller. onCreate builds a system installer and, when FileInstaller.canInstallToData
 * allows, a data installer. onResume reads the installed version from disk through
 * setInstallState. Confirming an install runs the system installer, then the data installer from
 * its completion callback, then refreshes the status. Backup refreshes the status first so the
 * version it passes is the one read from disk.
 */
package com.pellezo.timezonefixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

public class main extends Activity implements View.OnClickListener
{
	private FileInstaller _systemInstaller, _dataInstaller;
	/**
	 * Version last read by setInstallState and passed to backupFiles; stays "unknown" when it
	 * could not be read.
	 */
	private String _installedVersion = "unknown";

	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The second installer exists only when data install is possible. A null _dataInstaller marks
        // the single-installer case everywhere else.
        _systemInstaller = new FileInstaller(this, false);
        if (FileInstaller.canInstallToData())
        {
        	_dataInstaller = new FileInstaller(this, true);
        }
        
        Button btn = (Button)findViewById(R.id.btnStart);
    	Button backupButton = (Button)findViewById(R.id.btnBackup);
    	TextView appNameView = (TextView)findViewById(R.id.tb1);
    	TextView packageStateView = (TextView)findViewById(R.id.lbCanBeUpdated);
    	
    	btn.setOnClickListener(this);
    	backupButton.setOnClickListener(this);
    	appNameView.setText(getResources().getString(R.string.app_name)+ " v." + getResources().getString(R.string.versionName));
    	// The package version is read through a data installer even when _dataInstaller is null.
    	packageStateView.setText(getResources().getString(R.string.mlLbPackageState) + " " + new FileInstaller(this, true).getStoredPackageVersion());
    	
    	TextView tbCurrentTimezone = (TextView)findViewById(R.id.tbCurrentTimezone);
    	
    	tbCurrentTimezone.setText(this.getTimeZoneString());
    }
   
    /**
     * Uses the offset in effect right now, daylight saving included. Example: -12600000 ms gets
     * the sign "-" and becomes 12600000, which gives 3 hours and a remainder of 1800000, i.e. 30
     * minutes, so "-3:30". A zero offset gets no sign, and minutes are not zero-padded.
     */
    private String getTimeZoneString()
    {
    	TimeZone zone = TimeZone.getDefault();
    	
    	int offsetMillis = zone.getOffset((new Date()).getTime());
    	
        StringBuilder b = new StringBuilder();
    	b.append(zone.getID()).append(" (");
    	
    	if (offsetMillis > 0)
    	{
    		b.append("+");
    	}
    	else if (offsetMillis < 0)
    	{
    		b.append("-");
    		offsetMillis = - offsetMillis;
    	}
    	b.append(offsetMillis / 3600000);
    	
    	int minutes = offsetMillis % 3600000;
    	if (minutes != 0)
    	{
    		minutes = minutes / 60000;
    		b.append(":").append(minutes);
    	}

    	b.append(")");
    	return b.toString();
    }
    
    /**
     * The neutral button has an empty handler, so it only closes the dialog.
     */
    public void showNotSupportedOsDialog1()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle(R.string.app_name_inst)
    			.setMessage(R.string.alertAndroid43)
    			.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id)
    				{
    				}
    			})
    			.show();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	setInstallState();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    /**
     * When FileInstaller._is43 is set, the version comes from the tzdata file itself; otherwise it
     * is the first line of zoneinfo.version.
     */
    private void setInstallState()
    {
    	Button btn = (Button)findViewById(R.id.btnStart);
    	TextView tbStatus = (TextView)findViewById(R.id.tbStatus);
    	TextView tbError = (TextView)findViewById(R.id.tbError);
    	
    	File systemFile;
    	File dataFile;
    	
    	if (FileInstaller._is43)
    	{
			systemFile = new File("/system/usr/share/zoneinfo/tzdata");
			dataFile = new File("/data/misc/zoneinfo/tzdata");
    	}
    	else
    	{
			systemFile = new File("/system/usr/share/zoneinfo/zoneinfo.version");
			dataFile = new File("/data/misc/zoneinfo/zoneinfo.version");
    	}
    	
    	// The /data copy is used whenever it exists; the /system copy is only the fallback.
    	File f = dataFile.exists() ? dataFile : systemFile;
		if (!f.exists())
		{
			tbStatus.setText(getResources().getString(R.string.notfoundText));
			// With neither file present, installing is disabled and the error text is shown.
			btn.setEnabled(false);
			tbError.setVisibility(View.VISIBLE);
		}
		else
		{
			String versionString = null;
			
			if (f.exists() && f.canRead())
			{
				if (FileInstaller._is43)
				{
					byte[] version = new byte[16];
					try {
						FileInputStream i = new FileInputStream(f);
						// The version is taken as the 5 bytes that follow the first 6 bytes of the
						// file.
						i.skip(6);
						i.read(version, 0, 5);
						versionString = new String(version, 0, 5, "Cp1251");
						i.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch(IOException ioe) {
						ioe.printStackTrace();
					}
				}
				else
				{
					try
					{
						Scanner scan = new Scanner(new FileInputStream(f));
						try
						{
							versionString = scan.nextLine();
						}
						finally
						{
							scan.close();
						}
					}
					catch(Exception ex)
					{
						// Any failure, including an empty file, leaves versionString null, which
						// is shown as unknown below.
						;
					}
				}
			}
			
			if (versionString == null)
			{
				tbStatus.setText(getResources().getString(R.string.unknownText));
				_installedVersion = "unknown";
			}
			else
			{
				String strLatest;
				_installedVersion = versionString;
				String packageVersion = new FileInstaller(this, true).getStoredPackageVersion();
				// The "latest" note is added only when the installed version is exactly equal to
				// the stored package version.
				if (packageVersion.equals(versionString))
				{
					strLatest = " ";
					strLatest += getResources().getString(R.string.latestText);
				} else	{
					strLatest = "";
				}
				tbStatus.setText(versionString + strLatest);
			}
		}
    }
    
    public void onClick(View v)
    {
    	if (v.getId() == R.id.btnStart)
    	{
    		
        	LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        	// The confirmation dialog's content comes from the cry layout.
        	View layout = li.inflate(R.layout.cry, (ViewGroup)findViewById(R.id.layCryMessage));

        	new AlertDialog.Builder(this).setTitle(R.string.app_name_inst)
        		.setView(layout)
        		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog, int whichButton)
        			{
        				// The second installer starts only from the first one's completion
        				// callback, so they never run at once. The status is refreshed once, after
        				// the last one finishes. The flag is true only when _systemInstaller is the
        				// only installer.
        				_systemInstaller.processInstallFiles(_dataInstaller == null, new Runnable()
        				{
        					public void run()
        					{
        						if (_dataInstaller == null)
        						{
        							setInstallState();
        						}
        						else
        						{
        							_dataInstaller.processInstallFiles(true, new Runnable() {
        	        					public void run() {
        	        						setInstallState();
        									}
        								});
        						}
        					}
        				});
        			}
        		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton)
        			{
        				// Declining closes the whole activity, not just the dialog.
        				finish();
        			}
        		}).show();
    	}
    	
    	if (v.getId() == R.id.btnBackup)
    	{
    		// Refreshes first so that backupFiles receives the version currently on disk, not one
    		// read at the last resume.
    		setInstallState();
    		_systemInstaller.backupFiles(_installedVersion);
    	}
    }
    
   
    @SuppressWarnings("deprecation")
	@Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
        	MenuInflater inflater = getMenuInflater();
        	inflater.inflate(R.menu.mainmenu, menu);
        	// Items are hidden by position, so reordering mainmenu changes which items disappear.
        	menu.getItem(2).setVisible(false);
        	menu.getItem(3).setVisible(false);
                menu.getItem(4).setVisible(false);
        	return true;
       }

       @Override
       public boolean onOptionsItemSelected(MenuItem item)
       {
    	   boolean returnValue = true;
    	   switch(item.getItemId())
    	   {
    	   case R.id.menuitemExtract:
    	       _systemInstaller.extractFiles();
    		   break;
    	   case R.id.menuitemBackup:
    		   setInstallState();
    		   _systemInstaller.backupFiles(_installedVersion);
    		   break;
    	   default:
    	       // Items not handled here go to the Activity's default handling, whose result is
    	       // returned.
    	       returnValue = super.onOptionsItemSelected(item);
    	       break;
    	   }
    	   return returnValue;
       }   
}
