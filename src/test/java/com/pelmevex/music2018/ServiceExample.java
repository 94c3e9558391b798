/*
 * Drives AudioCacheService through ServiceHost, which starts each recorded service intent and
 * idles the main looper, so commands take effect and their broadcasts land in the shadow
 * application's list. Direct calls go to the bound instance; every other word becomes a service
 * intent.
 */
package com.pelmevex.music2018;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts AudioCacheService under Robolectric, binds to it and carries
 * out the commands in the system property "commands", separated by ';'. After each one it prints
 * the AudioCache broadcasts sent until a second passes without one.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void run() {

        final ServiceHost host = new ServiceHost();
        // This reference serves SWITCH, CANCEL and STATUS until START rebinds it.
        AudioCacheService service = host.startCache();

        // An unset property yields one empty command, which is skipped below.
        for(String command : System.getProperty("commands", "").split(";")) {

            // The limit of 2 keeps the rest of the line, spaces included, as the value: "SWITCH a
            // b" gives "a b".
            final String[] words = command.trim().split("\\s+", 2);
            final String name = words[0];
            final String value = (words.length > 1) ? words[1] : "";

            if(name.length() == 0) { continue; }

            System.out.println("> " + command.trim());

            switch(name) {
                // After STOP the host builds a new instance on the next start, so START is needed
                // to bind to it again.
                case "START": service = host.startCache(); break;
                case "STOP": host.stop(AudioCacheService.class); break;
                case "SWITCH": service.requestSwitch(value); break;
                case "CANCEL": service.cancelDownload(value); break;
                case "STATUS":
                    System.out.println("status=" + service.getStatus(value) + " cached=" + service.isCached(value)
                            + " path=" + service.getFilePath(value) + " name=" + service.getLocalName(value));
                    break;
                case "LOAD_CACHE":
                case "SAVE_CACHE":
                    host.command("com.pelmevex.music2018.AudioCache.action." + name, "com.pelmevex.music2018.extra.FILENAME", value);
                    break;
                default:
                    // Any other word is sent as an action with the value as its FROM_URI extra.
                    host.command("com.pelmevex.music2018.AudioCache.action." + name, "com.pelmevex.music2018.extra.FROM_URI", value);
            }

            // Each wait also steps the host; broadcasts outside the AudioCache prefix are consumed
            // but not printed.
            for(Intent intent; (intent = host.next(1000)) != null; ) {

                if(intent.getAction().startsWith("com.pelmevex.music2018.AudioCache.broadcast.")) {

                    final StringBuilder line = new StringBuilder(intent.getAction());

                    for(String key : intent.getExtras().keySet()) {
                        line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                    }

                    System.out.println(line);
                }
            }
        }
    }
}
