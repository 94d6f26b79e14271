/*
 * Turns button presses into one-byte frames and sends them over the Bluetooth socket from
 * StartUpActivity, and turns received bytes into lamp and symbol images. onTouch builds a frame
 * with getButtonMessage and sets isActive. While the button is held, timerRunnable resends that
 * frame every LOOP_DURATION ms. On release, one frame with bit 7 cleared is sent. ConnectedThread
 * posts each chunk it reads to the static main-looper handler, and the handler passes every byte
 * to decodeMessage. Views, handler and ledState are static so the static handler and decoder can
 * reach them, so init must run before any byte is decoded.
 */
package com.example.luzko;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ControlActivity extends Activity implements View.OnTouchListener
{
    static BluetoothSocket BTSocket = null;
    InputStream in;
    OutputStream out;
    
    static Handler handler;
    final static int receivedMessage = 1;    

    private ConnectedThread mConnectedThread;
    
    static String inputMessage = "";
    
    Vibrator vibrator;
    static boolean isVibrator = false;
    
    /**
     * Frame being built. Bit 7 is set while a button is held and bits 2–6 carry the button code.
     * Bit 1 is set when bits 2–7 hold an odd number of ones, and bit 0 is the inverse of bit 1.
     */
    int message = 0x00;
    /**
     * True only between a press and its release or onPause. timerRunnable stops rescheduling
     * itself as soon as this is false.
     */
    static boolean isActive;
    public final static int VIBRATOR_DURATION = 200;
    public final static int VIBRATOR_OFF_DURATION = VIBRATOR_DURATION / 2;
    /**
     * Milliseconds between repeated frames while a button is held.
     */
    public final static int LOOP_DURATION = 95;
    public final static int REQUEST_SETTINGS = 1;
    
    static ImageButton bt_menu;
    static ImageButton lock1, lock2, lock3, lock4;
    static ImageButton bt_go, bt_stop;
    static ImageButton bt_supply, bt_battery;
    /**
     * Last seen state of each lamp, 0 or 1. Indices 0–1 are the battery halves, 2 supply, 3 stop
     * and 4 go, all from frames with bit 7 set. Indices 5–8 are locks 1–4, from frames with bit 7
     * clear.
     */
    static int[] ledState;
    
    //==============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
                                   
        init();
        createHandler();
        
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
   
    //==============================================================    
    public void init()
    {
        	bt_menu = (ImageButton)findViewById(R.id.bt_menu);
 
        	lock1 = (ImageButton)findViewById(R.id.lock1);
        	lock2 = (ImageButton)findViewById(R.id.lock2);
        	lock3 = (ImageButton)findViewById(R.id.lock3);
        	lock4 = (ImageButton)findViewById(R.id.lock4);
        	
        	bt_go = (ImageButton)findViewById(R.id.bt_go);
        	bt_stop = (ImageButton)findViewById(R.id.bt_stop);

        	bt_supply = (ImageButton)findViewById(R.id.sym_sup);
        	bt_battery = (ImageButton)findViewById(R.id.sym_bat);
        	
        	// Every entry starts at 0, so a zero bit in the first frame leaves the laid-out
        	// drawable as it is. Only a 1 changes it.
        	ledState  = new int [9];
        	for(int i = 0; i < ledState.length; i++)
        	{
        		ledState[i] = 0;
        	}
        	
        	try 
        	{
        		// isVibrator records whether this lookup threw. onTouch calls vibrator directly
        		// without checking the flag.
        		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        		isVibrator = true;
        	}
        	catch (Exception e) 
        	{
        		isVibrator = false;
        	}
        	
        	// Button OnTouch()
        	
        	ImageButton up1 = (ImageButton)findViewById(R.id.up1);
            up1.setOnTouchListener(this);

            ImageButton up2 = (ImageButton)findViewById(R.id.up2);
            up2.setOnTouchListener(this);
            
            ImageButton up3 = (ImageButton)findViewById(R.id.up3);
            up3.setOnTouchListener(this);
            
            ImageButton up4 = (ImageButton)findViewById(R.id.up4);
            up4.setOnTouchListener(this);
            
            ImageButton up5 = (ImageButton)findViewById(R.id.up5);
            up5.setOnTouchListener(this);
            
            ImageButton up6 = (ImageButton)findViewById(R.id.up6);
            up6.setOnTouchListener(this);
            
            ImageButton down1 = (ImageButton)findViewById(R.id.down1);
            down1.setOnTouchListener(this);

            ImageButton down2 = (ImageButton)findViewById(R.id.down2);
            down2.setOnTouchListener(this);
            
            ImageButton down3 = (ImageButton)findViewById(R.id.down3);
            down3.setOnTouchListener(this);
            
            ImageButton down4 = (ImageButton)findViewById(R.id.down4);
            down4.setOnTouchListener(this);
            
            ImageButton down5 = (ImageButton)findViewById(R.id.down5);
            down5.setOnTouchListener(this);
            
            ImageButton down6 = (ImageButton)findViewById(R.id.down6);
            down6.setOnTouchListener(this);
            
            ImageButton hot1 = (ImageButton)findViewById(R.id.hot1);
            hot1.setOnTouchListener(this);

            ImageButton hot2 = (ImageButton)findViewById(R.id.hot2);
            hot2.setOnTouchListener(this);
            
            ImageButton hot3 = (ImageButton)findViewById(R.id.hot3);
            hot3.setOnTouchListener(this);
            
            ImageButton hot4 = (ImageButton)findViewById(R.id.hot4);
            hot4.setOnTouchListener(this);
            
            ImageButton hot5 = (ImageButton)findViewById(R.id.hot5);
            hot5.setOnTouchListener(this);
            
            lock1.setOnTouchListener(this);
            lock2.setOnTouchListener(this);
            lock3.setOnTouchListener(this);
            lock4.setOnTouchListener(this);
            
            bt_go.setOnTouchListener(this);
            bt_stop.setOnTouchListener(this);
                
            // This first run does nothing and does not repeat, unless a press has already set
            // isActive.
            timerHandler.postDelayed(timerRunnable, LOOP_DURATION);
    } 
    
    //==============================================================
    public static void createHandler()
    {
    	// Main looper, so decodeMessage can change view backgrounds directly from received data.
    	handler = new Handler(Looper.getMainLooper())
    	{
    		@Override
    		public void handleMessage(Message msg) 
    		{
    			switch(msg.what) 
    			{
    				case receivedMessage:
    					byte[] readBuf =(byte[]) msg.obj;
    					int bufferLength =  msg.arg1;	    					
    					char data;
    					
    					for(int i = 0; i < bufferLength; i++)
    					{
    						data = (char) readBuf[i];
    						
    						// Each byte is decoded on its own; decodeMessage keeps only the low
    						// byte. For example, byte 0xC5 becomes char U+FFC5, then text "ffc5",
    						// then 0xFFC5, which is masked to 0xC5.
    						inputMessage = Integer.toHexString(data);	
    				        decodeMessage(inputMessage);
    					}
    					break;
    			}
    			
    			// Drops the reference to the copied buffer once all of its bytes are decoded.
    			msg.obj =  null;
    		}
    	};
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();

        // One reader per screen, so that no second thread takes bytes from the same socket.
        if(mConnectedThread == null)
        {
        	mConnectedThread = new ConnectedThread();
        	mConnectedThread.start();
        }
        // Repeats the timer start. It stops at once unless a button is held.
        timerHandler.postDelayed(timerRunnable, LOOP_DURATION);
    } 
    
    //==============================================================
    @Override
	public void onPause()
	{
	    super.onPause();
	    // Clearing the frame, stopping repetition and removing the pending callback means no
	    // frames are sent while the screen is not in front.
	    message = 0x00;
	    isActive = false;
	    timerHandler.removeCallbacks(timerRunnable);
	    Log.d("onPause", "...In onPause()...");
	}

   
    //==============================================================
	public void onMenuButtonClicked(View button)
	{
		Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i, REQUEST_SETTINGS);
	}
	
	//==============================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Both flags are static fields of SettingsActivity and are checked independently, so both
		// branches can run after one settings visit.
		if (requestCode == REQUEST_SETTINGS && SettingsActivity.changed_language)
		{
			refresh();
		}
		if (requestCode == REQUEST_SETTINGS && SettingsActivity.changed_bt)
		{		
			finish();
			Intent intent = new Intent(getApplicationContext(),StartUpActivity.class);
	    	startActivity(intent);
		}
		
		super.onActivityResult(requestCode, resultCode, data);  	 
	}

	//==============================================================
    public void refresh()
	{	 
    	// Finishes this instance and starts a new one, so the layout and strings are loaded again.
    	finish();
		Intent intent = new Intent(getApplicationContext(),ControlActivity.class);
		startActivity(intent);
	}
    
    //==============================================================
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() 
    {
    	public void run() 
        {  
            // Runs on the main thread through timerHandler. It sends the current frame and
            // schedules itself again only while the button is still held.
            if(isActive)
            {
            	try
                {          		
            		mConnectedThread.write(message);
                }
                catch(Exception e)
                {
                	Log.d("onTouch error", e.toString());
                } 
            	timerHandler.postDelayed(this, LOOP_DURATION);
            }
        }
    };
    
    //==============================================================
    public boolean onTouch(View v, MotionEvent event) 
	    {  	    	
    	v.performClick();
		int vID = v.getId();
		TransitionDrawable transition = (TransitionDrawable) v.getBackground();
	    	
	    	// Press: starts the highlight and vibrates, then sets bit 7 and adds the button code.
	    	// A delay of 0 sends the first frame at once instead of after LOOP_DURATION.
	    	if (event.getAction() == MotionEvent.ACTION_DOWN && event.getDownTime() >= 100) 
	    	{	    			    		
	    		transition.startTransition(500);
	    		vibrator.vibrate(VIBRATOR_DURATION);	    
	    		
	    		message |= 0x80;
	    		// Example for bt_go: message 0x00 becomes 0x80, then 0x84. Bits 2 and 7 are two
	    		// ones, so bit 1 is 0 and bit 0 is 1, giving 0x85.
	    		message = getButtonMessage(vID, message);
	    		isActive = true;	    		
	    		timerHandler.postDelayed(timerRunnable, 0);
	    		
			} 
	    	else if (event.getAction() == MotionEvent.ACTION_UP) 	    				    	
	    	{  		
    			transition.reverseTransition(2000);	
    			vibrator.vibrate(VIBRATOR_OFF_DURATION);
    			
    			// Release example for bt_go: 0x85 & 0x7F = 0x05, and OR with 0x04 keeps 0x05.
    			// Masking with 0xFC leaves 0x04, whose one set bit makes bit 1 = 1 and bit 0 = 0,
    			// so 0x06 is sent once.
    			message &= 0x7F;
     		    message = getButtonMessage(vID, message);
	    		isActive = false;
    			try
                {          		
            		mConnectedThread.write(message);
                }
                catch(Exception e)
                {
                	Log.d("onTouch() error", e.toString());
                } 	    		
	    		// Cleared so the next press starts with no code bits left from this button.
	    		message = 0x00;
	    	}	    	       	  
	    	// Returning true consumes the DOWN event, so the UP event of the same gesture also
	    	// comes here.
	    	return true;
	   }	
    //==============================================================    
    int getButtonMessage(int id, int message)
    { 
    	// An id not listed below leaves msg at 0, so the result is 0x01 whatever message held.
    	int msg = 0x00;
    	
    	switch (id)
        	{	
	        	case R.id.up1: msg = message | 0x28;	break;
	        	case R.id.down1: msg = message | 0x2C;	break;
	        	case R.id.hot1: msg = message | 0x30;	break;
	        	case R.id.lock1: msg = message | 0x24;	break;
	        	
	        	case R.id.up2: msg = message | 0x38;	break;
	        	case R.id.down2: msg = message | 0x3C;	break;
	        	case R.id.hot2: msg = message | 0x40;	break;
	        	case R.id.lock2: msg = message | 0x34;	break;
	
	        	case R.id.up3: msg = message | 0x18;	break;
	        	case R.id.down3: msg = message | 0x1C;	break;
	        	case R.id.hot3: msg = message | 0x20;	break;
	        	case R.id.lock3: msg = message | 0x44;	break;
	        	
	        	case R.id.up4: msg = message | 0x08;	break;
	        	case R.id.down4: msg = message | 0x0C;	break;
	        	case R.id.hot4: msg = message | 0x10;	break;
	        	case R.id.lock4: msg = message | 0x60;	break;
	        	
	        	case R.id.up5: msg = message | 0x48;	break;
	        	case R.id.down5: msg = message | 0x4C;	break;
	        	case R.id.hot5: msg = message | 0x50;	break;

	        	case R.id.up6: msg = message | 0x58;	break;
	        	case R.id.down6: msg = message | 0x5C;	break;

	        	case R.id.bt_stop: msg = message | 0x14;	break;
	        	case R.id.bt_go: msg = message | 0x04; break;
	        	
        	}
    	    	
    	// Counts the ones in bits 2–7. decodeMessage applies the same rule to incoming bytes.
    	int tx_parity = 0;
    	
    	tx_parity += (msg & 0x04) >> 2;
    	tx_parity += (msg & 0x08) >> 3;
    	tx_parity += (msg & 0x10) >> 4;
    	tx_parity += (msg & 0x20) >> 5;
    	tx_parity += (msg & 0x40) >> 6;
    	tx_parity += (msg & 0x80) >> 7;
    	// Bits 0 and 1 of msg are cleared before the new check bits are added. Bit 1 is the count
    	// modulo 2, and bit 0 is always its inverse.
    	return msg & 0xFC | (tx_parity % 2) << 1 | ((tx_parity + 1)%2);
    }
    
    //==============================================================
    private class ConnectedThread extends Thread 
    {
         
		public ConnectedThread ()
    	{   		    		
       	   
        	try 
     		{
        		// If StartUpActivity has no socket, the dereference here throws the
        		// NullPointerException handled below.
        		BTSocket = StartUpActivity.mBTSocket;
        		out = BTSocket.getOutputStream();
     			in = BTSocket.getInputStream();
     			
     		} 
     		catch (IOException e) 
     		{	
     			Log.d("LockEnable", "OutputStream: " + e.toString());
         	}
        	catch (NullPointerException e) 
        	{
        		Log.d("ConnectedThread", e.toString());
        		// A restart would find no socket either, so the user is told and the screen closes.
        		Toast.makeText(getApplicationContext(), R.string.fatal_error, Toast.LENGTH_LONG).show();
        		finish();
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
                   
                    // A copy, so that the next read cannot overwrite bytes not yet decoded.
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
            // Uses the platform default charset.
            byte[] buffer = m_message.getBytes();
            
            try 
            {
            	out.write(buffer);
            	Log.d("OutputStream", m_message);
            } 
            catch (IOException e) 
            {	
            	Log.d("write() error", e.toString());
            }
            
        }   
        
        public void write(int m_message) 
        {
            // Only the low 8 bits of the frame are sent.
            byte buffer = (byte) m_message;
            
            try 
            {
            	out.write (buffer);
            } 
            catch (IOException e) 
            {
            	Log.d("write() error", e.toString());
            	// The toast is shown only for a failed release frame, which has bit 7 clear.
            	// Repeated held frames fail silently, so a broken link gives one toast per release
            	// instead of one every LOOP_DURATION ms.
            	if((m_message & 0x80) != 0x80)
            	{
            		Toast.makeText(getApplicationContext(), R.string.lost_connection, Toast.LENGTH_LONG).show();
            	}
            }
        }
    }
      
    	static void decodeMessage(String m_input)
    	{
    	int in_message = 0x00;
    	
    	try
    	{
    		// Text that is not hex is logged and that byte is skipped.
    		in_message  = Integer.valueOf(m_input, 16);
    		
    		if(in_message > 255)
    		{
    			in_message &= 0x00FF;		
    		}

    	}
    	catch(Exception e)
    	{
    		Log.d("In msg decode error", e.toString());
    		return;
    	}
		
    	int rx_parity = 0x00;
    	
    	rx_parity += (in_message & 0x04) >> 2;
    	rx_parity += (in_message & 0x08) >> 3;
    	rx_parity += (in_message & 0x10) >> 4;
    	rx_parity += (in_message & 0x20) >> 5;
    	rx_parity += (in_message & 0x40) >> 6;
    	rx_parity += (in_message & 0x80) >> 7;
		
    	// A byte is accepted only when bit 1 matches the parity of bits 2–7 and bit 0 differs from
    	// bit 1. For example, 0x85 passes: two ones give bit 1 = 0, and bit 0 is 1. 0x84 fails
    	// because bits 0 and 1 are equal.
    	if((rx_parity % 2) == ((in_message & 0x02) >> 1) && (((in_message & 0x02) >> 1) != (in_message & 0x01)))
    	{	
    		// Bit 7 set: bits 2–6 are the battery, supply, stop and go symbols.
    		if((in_message & 0x80) == 0x80)
    		{
	    		boolean ledChange = false;
	    		
	    		if(((in_message & 0x04) >> 2) != ledState[0]) // Sym1 Bat1
	    		{
	    			 ledState[0] = (in_message & 0x04) >> 2;
	    			 ledChange = true;
	    		}
	    		
	    		if(((in_message & 0x08) >> 3) != ledState[1]) // Sym2 Bat2
	    		{
	    			 ledState[1] = (in_message & 0x08) >> 3;
	    			 ledChange = true;
	    		}
	    		
	    		// The battery image depends on both bits together, so it is chosen only after both
	    		// have been compared. Exactly one of the four cases matches.
	    		if (ledChange)
	    		{
		    		if(ledState[0] == 1 && ledState[1] == 1)
		    		{
		    			bt_battery.setBackgroundResource(R.drawable.bt_bat_on);
		    		}	
		    		if(ledState[0] == 1 && ledState[1] == 0)
		    		{
		    			bt_battery.setBackgroundResource(R.drawable.bt_bat_1);
		    		}
		    		if(ledState[0] == 0 && ledState[1] == 1)
		    		{
		    			bt_battery.setBackgroundResource(R.drawable.bt_bat_2);
		    		}
		    		if (ledState[0] == 0 && ledState[1] == 0)
		    		{
		    			bt_battery.setBackgroundResource(R.drawable.bt_bat_off);
		    		}
	    		}
	    		
	    		if(((in_message & 0x10) >> 4) != ledState[2]) // Sym DC
	    		{
	    			 ledState[2] = (in_message & 0x10) >> 4;
	    			 if(ledState[2] == 1) // on
	    			 {
	    				 bt_supply.setBackgroundResource(R.drawable.bt_sup_a);
	    			 }
	    			 else
	    			 {
	    				 bt_supply.setBackgroundResource(R.drawable.bt_sup);
	    			 }
	    		}
	    		if(((in_message & 0x20) >> 5) != ledState[3]) // Sym Stop
	    		{
	    			 ledState[3] = (in_message & 0x20) >> 5;
	    			 if(ledState[3] == 1) // on
	    			 {
	    				 bt_stop.setBackgroundResource(R.anim.bt_stop_on_animation);
	    			 }
	    			 else 
	    			 {
	    				 bt_stop.setBackgroundResource(R.anim.bt_stop_animation);
	    			 }
	    		}	
	    		if(((in_message & 0x40) >> 6) != ledState[4]) // Sym Go
	    		{
	    			 ledState[4] = (in_message & 0x40) >> 6;
	    			 if(ledState[4] == 1) // on
	    			 {
	    				 bt_go.setBackgroundResource(R.anim.bt_go_on_animation);
	    			 }
	    			 else 
	    			 {
	    				 bt_go.setBackgroundResource(R.anim.bt_go_animation);
	    			 }
	    		}	    		
    		} 
    		else 
    		{	    		
	    		// Bit 7 clear: bits 2–5 are the four lock lamps. Bit 6 is not read here.
	    		if(((in_message & 0x04) >> 2) != ledState[5]) // LED1
	    		{
	    			 ledState[5] = (in_message & 0x04) >> 2;
	    			 if(ledState[5] == 1) // on
	    			 {
	    				 lock1.setBackgroundResource(R.anim.bt_lock_on_animation);
	    			 }
	    			 else 
	    			 {
	    				 lock1.setBackgroundResource(R.anim.bt_lock_animation);
	    			 }
	    		}
	    		
	    		if(((in_message & 0x08) >> 3) != ledState[6]) // LED2
	    		{
	    			 ledState[6] = (in_message & 0x08) >> 3;
	    			 if(ledState[6] == 1) // on
	    			 {
	    				 lock2.setBackgroundResource(R.anim.bt_lock_on_animation);
	    			 }
	    			 else 
	    			 {
	    				 lock2.setBackgroundResource(R.anim.bt_lock_animation);
	    			 }
	    		}
	    		
	    		if(((in_message & 0x10) >> 4) != ledState[7]) // LED3
	    		{
	    			 ledState[7] = (in_message & 0x10) >> 4;
	    			 if(ledState[7] == 1) // on
	    			 {
	    				 lock3.setBackgroundResource(R.anim.bt_lock_on_animation);
	    			 }
	    			 else 
	    			 {
	    				 lock3.setBackgroundResource(R.anim.bt_lock_animation);
	    			 }
	    		}
	    		
	    		if(((in_message & 0x20) >> 5) != ledState[8]) // LED4
	    		{
	    			 ledState[8] = (in_message & 0x20) >> 5;
	    			 if(ledState[8] == 1) // on
	    			 {
	    				 lock4.setBackgroundResource(R.anim.bt_lock_on_animation);
	    			 }
	    			 else 
	    			 {
	    				 lock4.setBackgroundResource(R.anim.bt_lock_animation);
	    			 }
	    		}
    		} 		
    	}
	}
}
