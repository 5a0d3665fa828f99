/*
 * Runs a text script of host calls against a plug-in entry class and prints each line, its reply
 * and any activities the line started. run reads the file line by line, skips blank lines and #
 * comments, and hands each line to runLine. runLine takes off a trailing "> file" redirect, then
 * treats the first word as a host command (detach, view, dispose, snapshot, media) or else as a
 * channel followed by a method. arguments and value turn the remaining words into a single value
 * or a key=value map, and describe renders replies and intents as text.
 */
package com.obvevik.filter.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the plug-in in the example host and runs a call file (-Dcalls=path), printing each reply.
 * -Dplugin=PluginController attaches the older entry instead of FilterTexturePlugin. Left out of
 * the normal test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "example/calls.txt");
        Host host = new Host(System.getProperty("plugin", "FilterTexturePlugin"));
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            System.out.println("  " + runLine(host, line));
            // startedActivities drains what the line started, so each intent is printed once,
            // under the line that caused it.
            for (Intent intent : host.startedActivities())
                System.out.println("  started " + describe(intent));
        }
    }

    private static String runLine(Host host, String line) throws IOException {
        String[] words = line.split("\\s+");
        String output = null;
        // Only the last two words count as a redirect, and only with words before them:
        // "filterVideo loadFrameBytes > out/frame.jpg" leaves filterVideo and loadFrameBytes, with
        // output out/frame.jpg.
        if (words.length > 2 && words[words.length - 2].equals(">")) {
            output = words[words.length - 1];
            words = Arrays.copyOf(words, words.length - 2);
        }
        switch (words[0]) {
            case "detach":
                host.detach();
                return "detached";
            case "view":
                host.view(words[1], Integer.parseInt(words[2]), arguments(words, 3));
                return "view " + words[1] + "_" + words[2];
            case "dispose":
                host.dispose(words[1]);
                return "disposed";
            case "snapshot": {
                // The size word is WIDTHxHEIGHT: 360x640 lays the view out 360 wide and 640 tall
                // and writes the PNG to the redirect file.
                String[] size = words[2].split("x");
                Bitmap screen = host.snapshot(words[1], Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                try (OutputStream out = new FileOutputStream(outputFile(output))) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "snapshot " + words[2] + " written to " + output;
            }
            // media takes key=value words: width, height and duration are integers, rotation
            // defaults to 0, from copies an existing file to the path first, and frame names an
            // image decoded as the frame at 0 ms.
            case "media": {
                String path = path(words[1]);
                Map<String, Object> media = (Map<String, Object>) arguments(words, 2);
                Object from = media.get("from");
                if (from != null)
                    Files.copy(Paths.get((String) from), outputFile(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
                Object frame = media.get("frame");
                host.media(path, (Integer) media.get("width"), (Integer) media.get("height"),
                    (Integer) media.get("duration"), (Integer) media.getOrDefault("rotation", 0),
                    frame == null ? null : BitmapFactory.decodeFile((String) frame));
                return "media " + words[1];
            }
            default:
                // Any other first word is a channel and the second its method; the words from the
                // third on become the arguments, and a byte reply goes to the redirect file when
                // one was given.
                return describe(host.call(words[0], words[1], arguments(words, 2)), output);
        }
    }

    /** key=value words as a map, or a lone value as the whole argument; none gives null. */
    private static Object arguments(String[] words, int from) throws IOException {
        // A single word without '=' is the whole argument: "setVideo cache/v.mp4" passes the
        // resolved path string itself.
        if (words.length == from + 1 && !words[from].contains("="))
            return value(words[from]);
        Map<String, Object> arguments = new HashMap<>();
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            arguments.put(words[i].substring(0, eq), value(words[i].substring(eq + 1)));
        }
        // No words left gives null, as the tests pass for calls without arguments.
        return words.length > from ? arguments : null;
    }

    private static Object value(String text) throws IOException {
        if (text.equals("true") || text.equals("false"))
            return Boolean.valueOf(text);
        if (text.matches("-?\\d+"))
            return Integer.valueOf(text);
        if (text.matches("-?\\d*\\.\\d+"))
            return Double.valueOf(text);
        if (text.startsWith("@"))
            return Files.readAllBytes(Paths.get(text.substring(1)));
        return path(text);
    }

    /** A path that begins with cache/ names that file in the app's cache folder. */
    private static String path(String text) {
        // Strips the six characters of "cache/", so cache/a.mp4 becomes a.mp4 inside the cache
        // folder; any other text is returned as is.
        return text.startsWith("cache/")
            ? new File(RuntimeEnvironment.getApplication().getCacheDir(), text.substring(6)).getPath() : text;
    }

    private static String describe(Object reply, String output) throws IOException {
        if (reply instanceof int[])
            return Arrays.toString((int[]) reply);
        if (reply instanceof byte[]) {
            byte[] bytes = (byte[]) reply;
            if (output == null)
                return "byte[" + bytes.length + "]";
            Files.write(outputFile(output).toPath(), bytes);
            return "byte[" + bytes.length + "] written to " + output;
        }
        // A TreeMap sorts the keys, so map replies print in the same order on every run.
        if (reply instanceof Map)
            return new TreeMap<>((Map<String, Object>) reply).toString();
        // String.valueOf prints null as "null" and prints Host errors through their toString.
        return String.valueOf(reply);
    }

    private static String describe(Intent intent) {
        // A chooser's real request is its EXTRA_INTENT. The URI comes from the data field for a
        // view and from the stream extra for a share.
        Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction())
            ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        Uri uri = target.getData() != null ? target.getData() : target.getParcelableExtra(Intent.EXTRA_STREAM);
        return intent.getAction() + (target == intent ? "" : " > " + target.getAction())
            + " type=" + target.getType() + " package=" + target.getPackage() + " uri=" + uri;
    }

    private static File outputFile(String path) {
        File file = new File(path);
        // A bare file name has no parent, so no folder is created for it.
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        return file;
    }
}
