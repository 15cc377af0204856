package com.talmerio.morning.wheelview;

import android.content.Context;

import com.talmerio.morning.R;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Picks a random colour of the app (a field of R.color) whose name matches a pattern.
 */
public class MaterialColor {

    private static final Random RANDOM = new Random();

    /** A random (name, colour) of the app's colours whose whole name matches regex. */
    public static Map.Entry<String, Integer> random(Context context, String regex) {
        List<Map.Entry<String, Integer>> colors = new ArrayList<>();
        try {
            for (Field field : R.color.class.getFields()) {
                if (field.getName().matches(regex)) {
                    int color = context.getResources().getColor(field.getInt(null));
                    colors.add(new AbstractMap.SimpleEntry<>(field.getName(), color));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return colors.get(RANDOM.nextInt(colors.size()));
    }
}
