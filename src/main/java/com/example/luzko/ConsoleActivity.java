/*
 * Shows the bytes received over the Bluetooth socket that StartUpActivity holds, and sends lines
 * typed by the user over the same socket. onCreate binds the views and builds a handler on the
 * main looper. onResume then starts a single ConnectedThread, which reads the socket and posts a
 * copy of each chunk to that handler. The handler appends the chunk to the console one byte at a
 * time. onSendClicked hands the text to ConnectedThread.write, and onDestroy closes the socket,
 * which ends the reader.
 */
package com.example.luzko;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConsoleActivity extends Activity
{
	/**
	 * Static so that the static handler built in createHandler can append to it.
	 */
	static TextView console; 
    InputStream in;
    OutputStream out;
    
    static Handler handler;
    final static int receivedMessage = 1;

    private ConnectedThread mConnectedThread;
    static EditText message;
    
    static BluetoothSocket BTSocket = null;
    
    //==============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);   
        
    	console = (TextView)findViewById(R.id.m_console);
    	console.setMovementMethod(new ScrollingMovementMethod());
    	console.computeScroll();
    	message = (EditText)findViewById(R.id.m_message);
    	
    	setResult(RESULT_OK);
    	createHandler();
    }
    
    //==============================================================
    public static void createHandler()
    {
    	// Bound to the main looper, so text from the reader thread reaches the TextView on the UI
    	// thread.
    	handler = new Handler(Looper.getMainLooper())
    	{
    		@Override
    		public void handleMessage(Message msg) 
    		{
    			int bufferLength = 0;
    			
    			switch(msg.what) 
    			{
    				case receivedMessage:
    					byte[] readBuf =(byte[]) msg.obj;
    					// arg1 is the count returned by read().
    					bufferLength =  msg.arg1;	    					
    					char data;								
    					
    					for(int i = 0; i < bufferLength; i++)
    					{
    						// Each byte becomes one char. A byte at or above 0x80 is
    						// sign-extended, so it shows as a char in U+FF80–U+FFFF rather than as
    						// Latin-1.
    						data = (char) readBuf[i];
    						console.append(data + "");
    					}
    					bufferLength = 0;
    					console.scrollTo(0, console.getScrollY() + bufferLength);
    					break;
    			}
    		}
    	};
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        // One reader per screen; it ends with the stream or when onDestroy closes the socket.
        if(mConnectedThread == null)
        {
        	// Together with the "OK" the constructor appends, this gives one line such as
        	// "...<connect text>...OK".
        	console.append("..." + getResources().getString(R.string.console_connect) + "...");
        	mConnectedThread = new ConnectedThread();
        	mConnectedThread.start();
        }
    } 
    
    //==============================================================
    @Override
	public void onPause()
	{
	    super.onPause();
	    Log.d("onPause", "...In onPause()...");
	}

	//==============================================================
	public void onSendClicked(View button)
	{	
		String m_message = message.getText().toString();
		
		// Empty text sends nothing. The field is cleared in either case.
		if(m_message.compareTo("")!=0)
		{
			mConnectedThread.write(m_message);
		}
		
		message.setText("");
	}
	
	//==============================================================
	@Override
	protected void onDestroy()
	{
		// Closing the socket makes the blocked read in ConnectedThread fail, which ends that
		// thread. This is the same socket object StartUpActivity holds, so it is closed for every
		// screen that uses it.
		if(Looper.myLooper() != null)
		{	
			try 
			{
				BTSocket.close();
				Log.d("onDestroy", "Socket closed");
			} 
			catch (IOException e) 
			{
				Log.d("ConsoleActivity", "onDestroy: " + e.toString());
			}
		}
		
			super.onDestroy(); 
		
		
		
	}
	
	//==============================================================
    private class ConnectedThread extends Thread 
    {
        
    	public ConnectedThread ()
    	{   		    		
    		console.append("OK\r\n");
    	    // If the streams cannot be obtained, in and out stay null. run then ends through its
    	    // NullPointerException catch.
    	    BTSocket = StartUpActivity.mBTSocket;
    	    
    		try 
    		{
     			out = BTSocket.getOutputStream();
				in = BTSocket.getInputStream();
     		} 
    		catch (IOException e) 
    		{	
    			Log.d("LockEnable", "OutputStream: " + e.toString());	
        	}    
    		
        }
    	
	    public void run() 
	    {
	        byte[] buffer = new byte[1024];  // buffer store for the stream
	        int bytes; // bytes returned from read()

	        // Keep listening to the InputStream until it ends or an exception occurs
	        try 
	        {
	        	while (true) 
	        	{
	            	// Blocks until at least one byte arrives. A result of -1 means the stream has
	            	// ended.
	            	bytes = in.read(buffer);
	            	if(bytes == -1)
	            	{
	            		break;
	            	}
	               
	                // A copy, so that the next read cannot overwrite bytes not yet shown.
	                handler.obtainMessage(receivedMessage, bytes, 0, buffer.clone()).sendToTarget();	 
	            }
	        } 
	        catch(IOException  e) 
	        {
	        	Log.d("ConnectedThread", e.toString());
	        } 
	        catch (NullPointerException e) 
	        {
	        	Log.d("ConnectedThread", e.toString());
			}
	    }
      
	    public void write(String m_message) 
	    {		    	
	    	byte[] buffer;
	    	String line;
	    	    	    	
	    	// The text is read again from the field, not from the parameter. Exactly "$$$" is sent
	    	// without a line ending, and any other text gets CRLF appended. getBytes uses the
	    	// platform default charset.
	    	line = message.getText().toString();
	    	if(!line.equals("$$$")) 
	    	{
	    		line = line + "\r\n";
	    	}
	    	buffer = line.getBytes();

	        try 
	        {
	            out.write(buffer);
	            console.append("<< ");
	        } 
	        catch (IOException e) 
	        {
	            console.append(getResources().getString(R.string.console_error) + "\r\n" + e.toString() + "\r\n");
	        }
	    }
	}
}
