/*
 * Turns Java objects into JSON text, and fills objects back from JSON, by reflection over one
 * field list. getFields walks a class and its superclasses, superclass first, and keeps the fields
 * that are not static, transient or synthetic. Writing recurses through write, which picks the
 * output form from the value's runtime type and sends every string through quote. Reading parses
 * with json-lib and passes each named value through convert to fit the field's type. Two small
 * helpers move text to and from UTF-8 Base64, and no state is kept between calls.
 */
package com.inceptium.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * JSON of the Inceptium objects: every field of the class and of its superclasses, but the static and the
 * transient ones (the "filtering"), in the order they are declared.
 */
public class INJSonUtility {

    public static INJSonUtility getNewInstance() {
        return new INJSonUtility();
    }

    public String getDataFromBase64String(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return "";
        }
        // Spaces are turned back into '+' so that Base64 whose plus signs arrived as spaces, as
        // form-decoded URLs give them, still decodes. The MIME decoder also skips line breaks.
        return new String(Base64.getMimeDecoder().decode(base64.replace(' ', '+')), StandardCharsets.UTF_8);
    }

    public String getBase64String(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public JSONArray getJSONArrayFromStringFiltering(String json) {
        return JSONArray.fromObject(json);
    }

    public String getJSONOjectTOStringFiltering(Object object) {
        StringBuilder out = new StringBuilder();
        write(out, object);
        return out.toString();
    }

    /**
     * @param objects a collection (or a single object, written as an array of one)
     */
    public String getJSONArrayTOStringFiltering(Object objects) {
        StringBuilder out = new StringBuilder();
        // A null argument stays null and is written as null, not as an empty array. Any other
        // non-collection becomes a one-item list, so a bean is written as [{...}].
        write(out, objects instanceof Collection || objects == null ? objects : List.of(objects));
        return out.toString();
    }

    /**
     * fills the fields of target that the JSON names
     */
    public void setObjectFromJsonString(Object target, Class cls, String json) {
        // Only the fields of cls and its superclasses are filled. JSON keys with no matching field
        // are ignored, and fields whose key is absent keep their current value.
        JSONObject jo = JSONObject.fromObject(json);
        for (Field field : getFields(cls)) {
            if (!jo.containsKey(field.getName())) {
                continue;
            }
            Object value = jo.get(field.getName());
            try {
                field.setAccessible(true);
                // NumberFormatException from parsing, a bad enum name and a value of the wrong
                // type are all IllegalArgumentException. Each is printed, the field keeps its
                // value, and the loop goes on.
                field.set(target, convert(value, field.getType()));
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                System.err.println("INJSonUtility: field " + field.getName() + " -> " + ex.getMessage());
            }
        }
    }

    /**
     * Fits a json-lib value to a field type. A JSON null gives null for String, enum and unlisted
     * types, zero for the number types and false for boolean. Whole-number types are parsed as
     * double and then cast, so "12.7" put into an int field gives 12. A boolean is true only for
     * "true" in any letter case or for "1", so "yes" gives false. Unlisted types get the parsed
     * value unchanged.
     */
    private static Object convert(Object value, Class type) {
        boolean nothing = value == null || value instanceof JSONNull;
        String text = nothing ? "" : String.valueOf(value);
        if (type == String.class) {
            return nothing ? null : text;
        }
        if (type == int.class || type == Integer.class) {
            return nothing || text.isEmpty() ? 0 : (int) Double.parseDouble(text);
        }
        if (type == long.class || type == Long.class) {
            return nothing || text.isEmpty() ? 0L : (long) Double.parseDouble(text);
        }
        if (type == double.class || type == Double.class) {
            return nothing || text.isEmpty() ? 0d : Double.parseDouble(text);
        }
        if (type == float.class || type == Float.class) {
            return nothing || text.isEmpty() ? 0f : Float.parseFloat(text);
        }
        if (type == byte.class || type == Byte.class) {
            return nothing || text.isEmpty() ? (byte) 0 : (byte) Double.parseDouble(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return text.equalsIgnoreCase("true") || text.equals("1");
        }
        if (type.isEnum()) {
            return nothing ? null : Enum.valueOf(type, text);
        }
        return nothing ? null : value;
    }

    /**
     * Builds the field list that both reading and writing use. Inserting each class at the front
     * puts the top superclass first, so for C extends B the fields of B come before those of C.
     * Within one class the fields keep the order that getDeclaredFields returns.
     */
    public static List<Field> getFields(Class cls) {
        List<Class> chain = new ArrayList<>();
        for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class c : chain) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // dropped along with the static and transient ones.
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Appends value as JSON, checking its type in this order: null, numbers and booleans written
     * bare, text-like values quoted, collections and arrays as JSON arrays, maps as objects with
     * stringified keys, and anything else as an object of its getFields fields. Every nested value
     * is written by the same recursion.
     */
    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof CharSequence || value instanceof Enum || value instanceof Character) {
            quote(out, value.toString());
        } else if (value instanceof Collection || value.getClass().isArray()) {
            // Arrays, primitive ones included, are turned into a collection through json-lib
            // before they are iterated.
            Collection list = value instanceof Collection ? (Collection) value : JSONArray.toCollection(JSONArray.fromObject(value));
            out.append('[');
            boolean first = true;
            for (Object item : list) {
                out.append(first ? "" : ",");
                write(out, item);
                first = false;
            }
            out.append(']');
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Object entry : ((Map) value).entrySet()) {
                out.append(first ? "" : ",");
                quote(out, String.valueOf(((Map.Entry) entry).getKey()));
                out.append(':');
                write(out, ((Map.Entry) entry).getValue());
                first = false;
            }
            out.append('}');
        } else {
            out.append('{');
            boolean first = true;
            for (Field field : getFields(value.getClass())) {
                try {
                    field.setAccessible(true);
                    Object fieldValue = field.get(value);
                    // The comma is added only after field.get succeeds, so a field that cannot be
                    // read is left out without a stray separator.
                    out.append(first ? "" : ",");
                    quote(out, field.getName());
                    out.append(':');
                    write(out, fieldValue);
                    first = false;
                } catch (IllegalAccessException | RuntimeException ex) {
                    System.err.println("INJSonUtility: field " + field.getName() + " -> " + ex.getMessage());
                }
            }
            out.append('}');
        }
    }

    /**
     * Writes a JSON string literal. Quote, backslash, newline, carriage return and tab get short
     * escapes. Any other character below 0x20 becomes a six-character escape of backslash, u and
     * four lowercase hex digits, so character 1 ends in 0001. Everything else, non-ASCII included,
     * is copied as it is.
     */
    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
