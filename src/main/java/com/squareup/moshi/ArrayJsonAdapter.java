/*
 * Moshi adapter that reads and writes Java arrays as JSON arrays, delegating each element to the
 * adapter Moshi supplies for the element type. The factory builds it and wraps it with nullSafe,
 * so a JSON null maps to a null array.
 */
package com.squareup.moshi;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("rawtypes")
final class ArrayJsonAdapter extends JsonAdapter {
    public static final Factory FACTORY = new Factory() {
        @Override
        public JsonAdapter create(Type type, Set annotations, Moshi moshi) {
            Type elementType = Types.arrayComponentType(type);
            // The factory declines by returning null when Types.arrayComponentType gives no element type or when
            // any annotations are present, which leaves the type to other factories.
            if (elementType == null) {
                return null;
            } else if (!annotations.isEmpty()) {
                return null;
            } else {
                Class elementClass = Types.getRawType(elementType);
                JsonAdapter elementAdapter = moshi.adapter(elementType);
                return (new ArrayJsonAdapter(elementClass, elementAdapter)).nullSafe();
            }
        }
    };
    private final Class componentType;
    private final JsonAdapter componentAdapter;

    ArrayJsonAdapter(Class componentType, JsonAdapter componentAdapter) {
        this.componentType = componentType;
        this.componentAdapter = componentAdapter;
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        List l = new ArrayList();
        reader.beginArray();

        while (reader.hasNext()) {
            l.add(this.componentAdapter.fromJson(reader));
        }

        reader.endArray();
        // The length is known only after reading, so elements are buffered in a list first;
        // Array.newInstance and Array.set also handle primitive component types by unboxing each
        // element.
        Object array = Array.newInstance(this.componentType, l.size());
        for (int i = 0; i < l.size(); ++i) {
            Array.set(array, i, l.get(i));
        }

        return array;
    }

    @Override
    public void toJson(JsonWriter writer, Object value) throws IOException {
        writer.beginArray();
        int size = Array.getLength(value);

        for (int i = 0; i < size; ++i) {
            this.componentAdapter.toJson(writer, Array.get(value, i));
        }

        writer.endArray();
    }

    @Override
    public String toString() {
        return this.componentAdapter + ".array()";
    }
}
