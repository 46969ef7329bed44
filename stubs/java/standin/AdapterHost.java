// Stand-in for the integration server that loads the adapters (not to be had here): it does the
// host's part for one operation and no more.
package standin;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Runs one operation of an adapter:
 * {@code AdapterHost <adapter class> <operation> [name=value ...] [--input=FILE]}.
 * The result goes to standard output, the status to standard error; the exit code is 1 on an
 * error status or an exception from the operation.
 */
public final class AdapterHost {
    private AdapterHost() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.out, System.err));
    }

    public static int run(String[] args, PrintStream out, PrintStream err) throws Exception {
        if (args.length < 2) {
            err.println("usage: AdapterHost <adapter class> <operation> [name=value ...] [--input=FILE]");
            return 2;
        }
        Class<?> adapterClass = Class.forName(args[0]);
        AdapterDescription description = adapterClass.getAnnotation(AdapterDescription.class);
        RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
        if (license != null) {
            // No licence is to be had here, so the check refuses; the reaction says what follows.
            switch (license.violationReaction()) {
                case Log:
                    err.println("License violation: no license for '" + description.displayName() + "' (logged)");
                    break;
            }
        }
        Adapter adapter = (Adapter) adapterClass.getDeclaredConstructor().newInstance();
        byte[] input = new byte[0];
        Map<String, String> parameters = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("--input=")) {
                input = Files.readAllBytes(Path.of(args[i].substring("--input=".length())));
            } else {
                int equals = args[i].indexOf('=');
                if (equals < 0) {
                    err.println("Not a name=value parameter: " + args[i]);
                    return 2;
                }
                parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
            }
        }
        Object bean = adapter.getConfigurationBean();
        for (Field field : description.configurationBeanClass().getDeclaredFields()) {
            AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
            if (parameter == null) {
                continue;
            }
            String value = parameters.remove(parameter.displayName());
            if (value == null && !parameter.defaultValue().isEmpty()) {
                value = parameter.defaultValue();
            }
            if (value != null) {
                field.setAccessible(true);
                field.set(bean, convert(field, allowedValue(field, value)));
            }
        }
        if (!parameters.isEmpty()) {
            err.println("Unknown parameters: " + parameters.keySet());
            return 2;
        }
        Method operation = findOperation(adapterClass, args[1]);
        if (operation == null) {
            err.println("No operation '" + args[1] + "' in " + adapterClass.getName());
            return 2;
        }
        Status status = new Status();
        adapter.init(status, 1L);
        try {
            Object result = operation.getParameterCount() == 0 ? operation.invoke(adapter)
                    : operation.invoke(adapter, X4DocumentFactory.createX4Document(input, null, null));
            if (result instanceof X4Document) {
                out.write(((X4Document) result).getAsByteArray());
            } else if (result != null) {
                out.print(toXml(result).asXML());
            }
            out.flush();
        } catch (InvocationTargetException e) {
            err.println("Error: " + e.getCause().getMessage());
            return 1;
        } finally {
            adapter.cleanup();
        }
        err.println("Status: " + (status.isError() ? "ERROR" : status.getStatus() == null ? "OK" : status.getStatus()));
        return status.isError() ? 1 : 0;
    }

    private static Method findOperation(Class<?> adapterClass, String name) {
        for (Method method : adapterClass.getMethods()) {
            AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
            if (operation != null && operation.name().equals(name)) {
                return method;
            }
        }
        return null;
    }

    // A display name of an allowed value is stored as that value.
    private static String allowedValue(Field field, String value) {
        AllowedPropertiesValue allowed = field.getAnnotation(AllowedPropertiesValue.class);
        if (allowed != null) {
            for (AllowedPropertyValue property : allowed.value()) {
                if (property.displayName().equals(value)) {
                    return property.value();
                }
            }
        }
        return value;
    }

    private static Object convert(Field field, String value) {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    // Writes a returned bean as XML: an element per bean named by its class, one per property.
    private static Element toXml(Object bean) throws Exception {
        Element element = DocumentHelper.createElement(bean.getClass().getSimpleName());
        for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
            Object value = property.getReadMethod() == null ? null : property.getReadMethod().invoke(bean);
            if (value == null) {
                continue;
            }
            Element child = element.addElement(property.getName());
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    child.add(toXml(item));
                }
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                child.setText(value.toString());
            } else {
                child.add(toXml(value));
            }
        }
        return element;
    }
}
