package com.inceptium.db.model;

import com.inceptium.core.classtodb.INAnnClass;
import com.inceptium.util.INJSonUtility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.json.JSONObject;

/**
 * An object read from a JSON file: each field marked json_Include="1" takes the value of the same key.
 */
public class INBaseJSon {

    private final transient File fileToRead;

    public INBaseJSon(File fileToRead) {
        this.fileToRead = fileToRead;
    }

    /**
     * reads the file into the fields
     */
    public void read() throws IOException {
        // The file must hold a JSON object, read as UTF-8.
        JSONObject json = JSONObject.fromObject(new String(Files.readAllBytes(fileToRead.toPath()), StandardCharsets.UTF_8));
        JSONObject included = new JSONObject();
        for (Field field : INJSonUtility.getFields(getClass())) {
            INAnnClass ann = field.getAnnotation(INAnnClass.class);
            // Only fields marked json_Include="1" whose key is in the file are copied. Other
            // fields keep their values, and extra keys are ignored.
            if (ann != null && ann.json_Include().equals("1") && json.containsKey(field.getName())) {
                included.put(field.getName(), json.get(field.getName()));
            }
        }
        // The filtered object is read into this same instance.
        INJSonUtility.getNewInstance().setObjectFromJsonString(this, getClass(), included.toString());
    }
}
