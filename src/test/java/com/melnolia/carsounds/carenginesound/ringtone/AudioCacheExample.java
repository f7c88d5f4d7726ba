/*
 * Builds a ServiceHost, then turns each whitespace-separated step into an action intent and sends
 * it. After each step it prints only the broadcasts added since the previous one, with the action
 * and each extra key cut to their last dotted part.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * The start: plays the app and Android around AudioCacheService. It sends the service the
 * AudioCache.action.* intents named in the "actions" property, in order, runs all that each one
 * started, and prints every AudioCache.broadcast.* that the app receives. A step is NAME or
 * NAME=value; the value of DOWNLOAD and DELETE is the URI, of SAVE_CACHE and LOAD_CACHE the
 * cache file name. Not named like a test, so "mvn test" leaves it out:
 *
 *     mvn -q test -Dtest=AudioCacheExample -Dactions="DOWNLOAD=http://127.0.0.1:8000/a.wav SAVE_CACHE=sounds"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
    {
    @Test
    public void run() throws Exception
        {
        ServiceHost host = new ServiceHost();
        // Broadcasts sent while the host started are skipped, since printing starts after them.
        int printed = host.broadcasts.size();

        for (String step : System.getProperty("actions", "").trim().split("\\s+"))
            {
            String[] nameAndValue = step.split("=", 2);
            Intent intent = ServiceHost.action(nameAndValue[0]);

            if (nameAndValue.length > 1)
                {
                // Any other step given a value, such as SAVE_CACHE=sounds, gets it as FILENAME.
                boolean isUri = nameAndValue[0].equals("DOWNLOAD") || nameAndValue[0].equals("DELETE");
                intent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra." + (isUri ? "FROM_URI" : "FILENAME"), nameAndValue[1]);
                }

            System.out.println("> " + step);
            host.send(intent);

            for (; printed < host.broadcasts.size(); ++printed)
                {
                Intent broadcast = host.broadcasts.get(printed);
                // ".../AudioCache.broadcast.DELETED" prints as "DELETED".
                StringBuilder line = new StringBuilder("  " + broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));

                // The keys are sorted, so the extras print in the same order on every run, for
                // example FROM_URI before TO_PATH.
                for (String key : new TreeSet<String>(broadcast.getExtras().keySet()))
                    line.append(" ").append(key.substring(key.lastIndexOf('.') + 1)).append("=").append(broadcast.getExtras().get(key));

                System.out.println(line);
                }
            }
        }
    }
