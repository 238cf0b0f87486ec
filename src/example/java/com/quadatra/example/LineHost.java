package com.quadatra.example;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the starts: each standard-input line names a method, public or not, and
 * its arguments (`method a b` on the first target, `Target.method a b` on a named one; "-" is an
 * empty string, a word in double quotes keeps its spaces, JSON is written without spaces), and the
 * main looper keeps running between lines, and the device's clock (Robolectric's, which moves
 * only when told) keeps pace with real time, so what the SDK schedules falls due. `sleep <ms>`
 * only lets time pass. Ends at the end of the input.
 */
public final class LineHost {
    private final Map<String, Object> targets = new LinkedHashMap<>();
    private Runnable onIdle = () -> { };
    /** Real time up to which the device's clock has been moved. */
    private long clock = System.currentTimeMillis();

    public LineHost add(String name, Object target) {
        targets.put(name, target);
        return this;
    }

    /** Runs after each turn of the main looper. */
    public LineHost onIdle(Runnable onIdle) {
        this.onIdle = onIdle;
        return this;
    }

    public void run() throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("\u0000");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            idle();
            if ("\u0000".equals(line)) {
                break;
            }
            if (line == null || line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<String> words = split(line.trim());
            if (words.get(0).equals("sleep")) {
                long end = System.currentTimeMillis() + Long.parseLong(words.get(1));
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    idle();
                }
                continue;
            }
            try {
                call(words);
            } catch (Exception e) {
                System.out.println("call failed: " + line + " : " + e);
            }
            idle();
        }
    }

    private void idle() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        onIdle.run();
    }

    private void call(List<String> words) throws Exception {
        String name = words.get(0);
        Object target = targets.values().iterator().next();
        int dot = name.indexOf('.');
        if (dot > 0 && targets.containsKey(name.substring(0, dot))) {
            target = targets.get(name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        List<String> args = words.subList(1, words.size());
        List<Method> methods = new ArrayList<>(Arrays.asList(target.getClass().getMethods()));
        // Unity reaches methods through JNI, which also finds those that are not public.
        methods.addAll(Arrays.asList(target.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                method.setAccessible(true);
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(method.getParameterTypes()[i], args.get(i));
                }
                Object result = method.invoke(target, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(name + " -> " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String word) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(word);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(word);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(word);
        } else if (type == byte.class || type == Byte.class) {
            return Byte.parseByte(word);
        }
        return "-".equals(word) ? "" : word;
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"' && (quoted || word.length() == 0)) {
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }
}
