/*
 * Subtypes are registered with labels through of and registerSubtype, and when Gson asks create
 * for exactly the base type, it builds one adapter from the registrations made so far. The two
 * label maps are filled together and stay one-to-one mirrors. Reading takes the label out of the
 * object and hands the rest to that label's delegate. Writing picks the first registered subtype
 * the value's class is assignable to, then puts its label in front of the delegate's fields.
 * Subtypes registered after a create call are absent from the adapter it returned.
 */
package com.manager.smart.license.components;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes a polymorphic base type whose JSON objects name their subtype in a label field,
 * e.g. {@code {"@type": "LicensePurchased", ...}}. A registered subtype may itself be an interface:
 * its adapter is then the one the next factory of the Gson instance gives for it. Reading an object
 * without a label, or with an unknown one, fails with JsonParseException.
 */
final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

    private final Class<T> baseType;
    private final String typeFieldName;
    /**
     * LinkedHashMap keeps registration order, which write relies on: the first assignable type
     * wins, so a supertype registered before its subtype also takes the subtype's values.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<String, Class<?>>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<Class<?>, String>();

    private RuntimeTypeAdapterFactory(Class<T> baseType, String typeFieldName) {
        if (baseType == null || typeFieldName == null) {
            throw new NullPointerException();
        }
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<T>(baseType, typeFieldName);
    }

    /**
     * @throws IllegalArgumentException when the type or the label is already registered
     */
    RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (type == null || label == null) {
            throw new NullPointerException();
        }
        // Checking both maps keeps them one-to-one: a repeated type or a repeated label fails
        // before either map is changed.
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        // This is an exact raw-type match, so a request for a subclass of baseType itself gets
        // null here and Gson tries its other factories.
        if (type.getRawType() != baseType) {
            return null;
        }
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<String, TypeAdapter<?>>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<Class<?>, TypeAdapter<?>>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory and returns the adapter the next registered
            // factory would give for the subtype.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<R>() {
            @Override
            @SuppressWarnings("unchecked")
            public R read(JsonReader in) throws IOException {
                // The whole value is read as a tree first, so the label can be taken out before
                // the delegate sees the fields.
                JsonElement element = JsonParser.parseReader(in);
                if (element == null || element.isJsonNull()) {
                    return null;
                }
                if (!element.isJsonObject()) {
                    throw new JsonParseException("cannot deserialize " + baseType + ": not an object");
                }
                // remove changes the tree, so the delegate never sees the label field. A label
                // that is an object or an array fails the same way as a missing one.
                JsonElement labelElement = element.getAsJsonObject().remove(typeFieldName);
                if (labelElement == null || !labelElement.isJsonPrimitive()) {
                    throw new JsonParseException("cannot deserialize " + baseType
                            + " because it does not define a field named " + typeFieldName);
                }
                // getAsString also accepts number and boolean primitives: a label of 5 is looked
                // up as "5".
                String label = labelElement.getAsString();
                TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label);
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named "
                            + label + "; did you forget to register a subtype?");
                }
                return delegate.fromJsonTree(element);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void write(JsonWriter out, R value) throws IOException {
                // Null is written as JSON null with no label; the nullSafe wrapper below makes
                // reading a JSON null give null too.
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> srcType = value.getClass();
                String label = null;
                TypeAdapter<R> delegate = null;
                for (Map.Entry<Class<?>, String> entry : subtypeToLabel.entrySet()) {
                    // isAssignableFrom lets an unregistered subclass, or a class implementing a
                    // registered interface, be written under its registered ancestor's label.
                    if (entry.getKey().isAssignableFrom(srcType)) {
                        label = entry.getValue();
                        delegate = (TypeAdapter<R>) subtypeToDelegate.get(entry.getKey());
                        break;
                    }
                }
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + "; did you forget to register a subtype?");
                }
                // The delegate must produce a JSON object; any other tree makes getAsJsonObject
                // throw IllegalStateException.
                JsonObject source = delegate.toJsonTree(value).getAsJsonObject();
                JsonObject result = new JsonObject();
                // The label is added first and any field of the same name from the delegate is
                // skipped, so the output has exactly one label, e.g. {"@type":"X","a":1}.
                result.add(typeFieldName, new JsonPrimitive(label));
                for (Map.Entry<String, JsonElement> e : source.entrySet()) {
                    if (!typeFieldName.equals(e.getKey())) {
                        result.add(e.getKey(), e.getValue());
                    }
                }
                elementAdapter.write(out, result);
            }
        }.nullSafe();
    }
}
