package com.example.luzko;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Launcher. Lists the paired Bluetooth devices and opens the RFCOMM link to the one chosen: a
 * tap opens ControlActivity, a long press opens ConsoleActivity. Both take the link from
 * mBTSocket.
 */
public class StartUpActivity extends Activity
{
    static BluetoothSocket mBTSocket = null;

    /**
     * Serial Port Profile.
     */
    final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final static int REQUEST_ENABLE_BT = 1;
    public final static int REQUEST_CONSOLE = 2;

    BluetoothAdapter adapter;
    ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    ArrayAdapter<String> names;

    //==============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SettingsActivity.applyLanguage(this);
        setContentView(R.layout.activity_start_up);

        names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView)findViewById(R.id.devices);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The panel replaces this screen, so a restart after a Bluetooth change lands on
                // a fresh list.
                if (connect(devices.get(position)))
                {
                    startActivity(new Intent(StartUpActivity.this, ControlActivity.class));
                    finish();
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // This screen stays, so the list is back when the console closes the link.
                if (connect(devices.get(position)))
                {
                    startActivityForResult(new Intent(StartUpActivity.this, ConsoleActivity.class), REQUEST_CONSOLE);
                }
                return true;
            }
        });

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled())
        {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    //==============================================================
    @Override
    public void onResume()
    {
        super.onResume();
        devices.clear();
        names.clear();
        for (BluetoothDevice device : adapter.getBondedDevices())
        {
            devices.add(device);
            names.add(device.getName() + "\n" + device.getAddress());
        }
    }

    //==============================================================
    /**
     * Connects to the device and keeps the link in mBTSocket. A failed connect shows
     * connect_error and keeps the earlier link.
     */
    boolean connect(BluetoothDevice device)
    {
        try
        {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            // The earlier link is closed once the new one is open, unless it is the same socket.
            if (mBTSocket != null && mBTSocket != socket)
            {
                mBTSocket.close();
            }
            mBTSocket = socket;
            Log.d("connect", device.getAddress());
            return true;
        }
        catch (IOException e)
        {
            Log.d("connect", e.toString());
            Toast.makeText(this, R.string.connect_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
