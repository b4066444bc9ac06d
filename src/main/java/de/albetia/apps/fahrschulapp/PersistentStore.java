/*
 * Keeps string key-value pairs for the page in an in-memory JSONObject. On construction it loads
 * that object from an internal file and falls back to a file on external storage. Each setValue
 * writes the whole object, run through scramble, to both files. getValue answers with "result"
 * only when the key exists. unscramble reverses scramble when the data is read back.
 */
package de.albetia.apps.fahrschulapp;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class PersistentStore {
	private static PersistentStore instance;
	
	/**
	 * Never null once the constructor has run, because InitData(String) assigns it on both success
	 * and failure.
	 */
	private JSONObject data = null;
	
	public PersistentStore() {
		instance = this;
		InitData();
	}
	
	public static PersistentStore getInstance() {
		if (instance==null) {
			instance = new PersistentStore();
		}
		return instance;
	}
	
	public void invoke(JSONObject request, JSONObject response) {
		try {
			if (!request.has("name"))
				return;

			// Missing "key" or "value" throws a JSONException, which the outer handler logs. After
			// a set, the flow reaches the getValue test below and returns there.
			if (request.getString("name").equals("setValue")) {
				String sKey = request.getString("key");
				String sValue = request.getString("value");

				try {
					data.put(sKey,sValue);
					SaveData();
				}
				catch(Exception e) {}
			}
			
			if (!request.getString("name").equals("getValue"))
				return;
			
			String sKey = request.getString("key");
		
			try {
				if (data.has(sKey)) {
					response.put("result", data.getString(sKey));
				}
			} catch (Exception e) {}
		}
		catch(Exception e) {
			Log.d("URLOpener",e.getMessage());
		}
	}
	
	/**
	 * The external file is read only when the internal one is missing or unreadable. If both fail,
	 * data ends up as an empty object.
	 */
	protected void InitData() {
		//try app local storage	    
	    if (!InitData(MainActivity.instance.getFilesDir()+"/dat.txt")) {
		    //try external storage
		    String filename="/fsa.dat";
		    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + filename;
		    InitData(path);
	    }
	}

	protected boolean InitData(String filename) {
	    try {
			File file = new File(filename);
		    FileInputStream stream = new FileInputStream(file);
		    String jsonStr = null;
		    try {
		        FileChannel fc = stream.getChannel();
		        // Maps the whole file and decodes it with the platform's default charset.
		        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		        jsonStr = Charset.defaultCharset().decode(bb).toString();
		    }
		    catch(Exception e){
		        e.printStackTrace();
		    }
		    finally {
		        stream.close();
		    }
		    // A failed read leaves jsonStr null, and an empty file gives an empty string; both
		    // make unscramble throw, so the handler below sets an empty store and returns false.
		    jsonStr = unscramble(jsonStr);
		    data = new JSONObject(jsonStr);
		    return true;
	    }
	    catch(Exception e) {
	    	data = new JSONObject();
	    	return false;	
	    }
    }
	
	/**
	 * Writes both copies; if one write fails it is only logged and the other still runs.
	 */
	protected void SaveData() {
		SaveData(MainActivity.instance.getFilesDir()+"/dat.txt");
	    String filename="/fsa.dat";
	    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + filename;
	    SaveData(path);
	}

	protected void SaveData(String path) {
		try {
			FileWriter fw=new FileWriter(new File(path));
			fw.write(scramble(data.toString()));
			fw.close();
		} catch (IOException e) {
			Log.d("PersistentStore","IOException when write dat: "+e.getMessage());
		}
	}

	/**
	 * Runs 200 rounds. Each round picks two positions modulo the length and moves one char to the
	 * other's place, adding a round-dependent offset modulo 256. For length 10, round 0 uses
	 * positions 4 and 3. The two positions may be the same. An empty string throws
	 * ArithmeticException because of the modulo by zero.
	 */
	public static String scramble(String dataString)
    {
        char[] data = dataString.toCharArray();
        int index1;
        int index2;
        char val;

        for (int i = 0; i < 200; i++)
        {
            index1 = (7 * i + 4) % data.length;
            index2 = (13 * i + 3) % data.length;
            val = (char)((data[index1] + 213 + i + 2560 + (i % 3) * 4) % 256);
            data[index1] = data[index2];
            data[index2] = val;
        }

        return new String(data);
    }
    
	/**
	 * Undoes the rounds from 199 down to 0: it subtracts the same offset and swaps back, so chars
	 * below 256 are restored. Adding 2560, a multiple of 256, keeps the value positive before %
	 * 256 without changing the result.
	 */
	public static String unscramble(String dataString)
    {
        char[] data = dataString.toCharArray();
        int index1;
        int index2;
        char val;

        for (int i = 199; i >= 0; i--)
        {
        	index1 = (7 * i + 4) % data.length;
            index2 = (13 * i + 3) % data.length;
            val = (char)((data[index2] + 2560 - (i + 213) - (i % 3) * 4) % 256);
            data[index2] = data[index1];
            data[index1] = val;
        }

        return new String(data);
    }
}
