/*
 * Runs shell commands, one fresh process per call, and returns each run's exit code, stdout and
 * stderr as a CommandResult. Each public run method calls Create to start a process into the
 * shared _shell field. It then calls Run to write the script, drain the output, wait and destroy
 * the process, and finally clears _shell, so one instance can run only one command at a time.
 * Every command and its output is added to a log that getLog returns. remountSystemRW and
 * remountSystemRO build on this to make /system writable and restore it, and Scripter joins lines
 * into one su or sh script.
 */
package com.pellezo.timezonefixer;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ShellCommand2
{
	private static final String TAG = "SHELL";
	
	/**
	 * Process of the command in progress; set by Create and set back to null by each public run
	 * method once Run returns.
	 */
	private Process _shell;
	public class CommandResult
	{
		public final Integer exit_value;
		public final String stdout;
		public final String stderr;
		
		CommandResult(Integer exit_value_in, String stdout_in, String stderr_in)
		{
			exit_value = exit_value_in;
			stdout = stdout_in;
			stderr = stderr_in;
		}
		
		CommandResult(Integer exit_value_in)
		{
			this(exit_value_in, null, null);
		}
		
		public boolean success()
		{
			// Only exit code 0 is success; a null exit value counts as failure.
			return exit_value != null && exit_value == 0;
		}
	}
	
	/**
	 * Accumulates every command and its output; nothing resets it, so it grows for the life of the
	 * instance.
	 */
	private StringBuilder _log = new StringBuilder();
	
	/**
	 * On IOException, _shell is left null, which makes the callers and Run skip execution and
	 * yield a null result.
	 */
	private void Create(String command)
	{
		try
		{
	  		_shell = Runtime.getRuntime().exec(command); 
	  		if (_log != null)
	  			_log.append("Cmd: " + command).append("\r\n");
		}catch(IOException e)
		{
			Log.e(TAG, "Exception while trying to create shell: " + e.getMessage());     
	  		_shell = null;
		}
	}

	/**
	 * Returns null when no process was started or writing/waiting failed. stdout, then stderr,
	 * is read to its end before the process is waited for; the process is destroyed afterwards.
	 * Each read line gets "\r\n" appended.
	 */
	private ShellCommand2.CommandResult Run(String command)
	{
		ShellCommand2.CommandResult result = null;
		if (_shell != null)
		{
			DataOutputStream writer = new DataOutputStream(_shell.getOutputStream());
			DataInputStream stdoutReader = new DataInputStream(_shell.getInputStream());
			DataInputStream stderrReader = new DataInputStream(_shell.getErrorStream());
			try 
			{
				// The su and sh callers append "\nexit\n" so the shell ends after the script and
				// stdout reaches end of stream; without it the read loop below would wait forever.
				writer.writeBytes(command);
		    	_shell.getOutputStream().flush();
		    	
		    	StringBuilder stdout = new StringBuilder();
		    	StringBuilder stderr = new StringBuilder();
		    	String line;
		    	while((line = stdoutReader.readLine()) != null) {
		    		stdout.append(line).append("\r\n");
		    	}
		    	while((line = stderrReader.readLine()) != null) {
		    		stderr.append(line).append("\r\n");
		    	}
		    	// Both streams are already at end here, so waitFor returns once the process has
		    	// exited and exitValue below does not throw.
		    	_shell.waitFor();

		    	if (_log != null)
		    	{
		    		_log.append("In: ").append(command).append("\r\n");
		    		_log.append("Out: ").append(stdout.toString()).append("\r\n");
		    		_log.append("Err: ").append(stderr.toString()).append("\r\n");
		    		_log.append("--------------------\r\n");
		    	}

		    	result = new ShellCommand2.CommandResult(_shell.exitValue(), stdout.toString(), stderr.toString());
			} catch(IOException e) {
				Log.e(TAG, "Exception while trying to execute: '" + command + "'" + e.getMessage());     				
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so each process serves exactly one command.
				_shell.destroy();
			}
		}
		return result;
	}
	
	public ShellCommand2.CommandResult runWaitFor(String command)
	{
		Create("su");
		// Runs the command as root through su; a null result means su could not be started or the
		// run failed.
		ShellCommand2.CommandResult result = _shell == null ? null : Run(command + "\nexit\n");
		_shell = null;
		return result;
	}

	public ShellCommand2.CommandResult runWaitForSH(String command)
	{
		Create("sh");
		ShellCommand2.CommandResult result = _shell == null ? null : Run(command + "\nexit\n");
		_shell = null;
		return result;
	}
	
	public ShellCommand2.CommandResult runWaitForCust(String command)
	{
		Create(command);
		// The command itself is the process, so nothing is written to its stdin.
		ShellCommand2.CommandResult r = Run("");
		_shell = null;
		return r;
	}
	
	public String getLog()
	{
		return _log != null ? _log.toString() : "";
	}
	
	public boolean canSU()
	{
		// Any command that exits 0 under su proves root access; a null result gives false.
		ShellCommand2.CommandResult result = runWaitFor("cat /proc/cpuinfo");
		return result == null ? false : result.success();
	}

	public void reboot()
	{
		ShellCommand2.Scripter scripter = new ShellCommand2.Scripter();
		// All three variants go into one su script and run in turn, so a later one still runs if
		// an earlier one fails or is not found.
		scripter.append("reboot");
		scripter.append("toolbox reboot");
		scripter.append("busybox reboot");
		scripter.suExec();
	}
	
	public class SystemPartitionInfo
	{
		public boolean isRW;
		public String path;
	}
	
	public ShellCommand2.SystemPartitionInfo remountSystemRW() 
	{
		final String mountCommand = "mount";
		
//	    result of command: 
//	    1)    
//		rootfs / rootfs rw 0 0
//		proc /proc proc rw,relatime 0 0
//		sysfs /sys sysfs rw,relatime 0 0
//		none /dev/cpuctl cgroup rw,relatime,cpu 0 0
//		tmpfs /dev tmpfs rw,nosuid,relatime,mode=755 0 0
//		devpts /dev/pts devpts rw,relatime,mode=600 0 0
//		/dev/block/mtdblock1 /system yaffs2 ro,relatime 0 0
//		/dev/block/mtdblock2 /cache yaffs2 rw,nosuid,nodev,relatime 0 0
//		/dev/block/mtdblock0 /efs yaffs2 ro,relatime 0 0
//		/dev/block/mtdblock3 /data yaffs2 rw,nosuid,nodev,relatime 0 0
//		/dev/block/vold/179:1 /mnt/sdcard/storage vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0702,dmask=0702,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0
//		/dev/block/vold/179:33 /storage/sdcard1 vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0702,dmask=0702,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0
//		tmpfs /storage/sdcard0 tmpfs rw,relatime,size=10240k,mode=777,gid=1000 0 0
	    
	    final String pathToSystem = "/system";
	    ShellCommand2.CommandResult result = runWaitForCust(mountCommand);
	    
	    // Splits on single whitespace characters, so two spaces in a row produce an empty word
	    // between them.
	    String[] words = result.stdout.split("[\\s\\n\\r]");
	    int i = 0;
	    
	    String partPath = "";
	    boolean isRW = false;
	    
	    for (i = 0; i < words.length; i++)
	    {
	    	// Example for "/dev/block/mtdblock1 /system yaffs2 ro,relatime 0 0": words[i-1] is the
	    	// device, words[i+2] is "ro,relatime", and its second character 'o' is not 'w', so
	    	// isRW stays false.
	    	if (pathToSystem.equals(words[i]))
	    	{
	    		// type
	    		String type = words[i + 1];
	    		// path
	    		partPath = words[i - 1];
	    		// In "/dev/block/system on /system type ext4 (ro,...)" the word before /system is
	    		// "on", so the device is two words back; a device that does not start with "/" is
	    		// cut to start at its first "/".
	    		if ("on".equals(partPath))
	    		{	// "<device> on /system ..." format
	    			partPath = words[i - 2];
	    			if (!partPath.startsWith("/"))
	    			{
	    				if (partPath.indexOf('/') >= 0)
	    					partPath = partPath.substring(partPath.indexOf('/'));
	    			}
	    		}
	    		
	    		// status
	    		if ("type".equals(type))
	    		{
	    			// 1)  ??? on /system type yaffs2 (ro,relatime)
	    			// 2)  /dev/block/system on /system type ext4 (ro,relatime,data=ordered)
	    			if (words[i+3].charAt(2) == 'w')
	    				isRW = true;
	    		}
	    		else
	    		{
	    			// 3)  /dev/block/mtdblock1 /system yaffs2 ro,relatime 0 0
	    			if (words[i+2].charAt(1) == 'w')
	    				isRW = true;
	    		}
	    		break;
	    	}
	    }
	   
	    // Remounts only when a device was found and it was read-only; the returned isRW keeps the
	    // state from before the remount, which remountSystemRO relies on.
	    if (!"".equals(partPath) && !isRW)
	    {
	    	runWaitFor("mount -o remount,rw " + partPath + " " + pathToSystem);
	    }

	    ShellCommand2.SystemPartitionInfo pinfo = new ShellCommand2.SystemPartitionInfo();
	    pinfo.path = partPath;
	    pinfo.isRW = isRW;
	    
	    return pinfo;
	}
	
	public void remountSystemRO(ShellCommand2.SystemPartitionInfo info)
	{
		// Restores read-only only when remountSystemRW found /system read-only, leaving a
		// partition that was already writable as it was.
		if (!"".equals(info.path) && !info.isRW)
	    {
			runWaitFor("mount -o remount,ro " + info.path + " /system");
	    }
	}

	public class Scripter
	{
		/**
		 * Script lines, each ended by a newline; the su and sh wrappers add the final exit.
		 */
		private StringBuilder _b;
		
		public Scripter()
		{
			_b = new StringBuilder();
		}
		
		public void append(String cmd)
		{
			_b.append(cmd).append("\n");
		}
		
		public void suExec()
		{
			runWaitFor(_b.toString());
		}
		
		public void shExec()
		{
			runWaitForSH(_b.toString());
		}
	}

}
