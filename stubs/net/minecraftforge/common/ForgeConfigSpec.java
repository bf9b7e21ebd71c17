// Stand-in for Forge's ForgeConfigSpec (Forge supplies the real class). Checking and correcting
// are handed to night-config's ConfigSpec; this class adds the comments and the binding.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final ConfigSpec spec;
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private CommentedConfig config;

    private ForgeConfigSpec() {
        // ConfigSpec keeps the order of definition only when this is set before it is made.
        Config.setInsertionOrderPreserved(true);
        spec = new ConfigSpec();
    }

    /**
     * Binds the spec to the config and corrects it: missing or invalid values go back to their
     * defaults, every value gets its comment, and a file config is saved.
     */
    public void setConfig(CommentedConfig config) {
        this.config = config;
        spec.correct(config);
        comments.forEach(config::setComment);
        // This stub corrects and saves on every bind; Forge's setConfig corrects and saves only
        // when the config fails its check, and then logs a warning.
        save();
    }

    public void save() {
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    public static class Builder {
        private final ForgeConfigSpec spec = new ForgeConfigSpec();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        /** The comment of the next value defined. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            List<String> fullPath = fullPath(path);
            spec.spec.define(fullPath, defaultValue, value -> value instanceof Boolean);
            return new BooleanValue(spec, fullPath);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            List<String> fullPath = fullPath(path);
            spec.spec.define(fullPath, defaultValue, validator);
            return new ConfigValue<>(spec, fullPath);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            List<String> fullPath = fullPath(path);
            // Forge also appends the allowed range to the value's comment; this stub keeps only
            // the comment given.
            spec.spec.defineInRange(fullPath, defaultValue, min, max);
            return new IntValue(spec, fullPath);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            List<String> fullPath = fullPath(path);
            spec.spec.defineInRange(fullPath, defaultValue, min, max);
            return new DoubleValue(spec, fullPath);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            List<String> fullPath = fullPath(path);
            spec.spec.defineList(fullPath, defaultValue, elementValidator);
            return new ConfigValue<>(spec, fullPath);
        }

        public ForgeConfigSpec build() {
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.add(path);
            if (comment != null) {
                spec.comments.put(fullPath, comment);
                comment = null;
            }
            return fullPath;
        }
    }

    /** A value of the spec; get() reads the bound config on every call. */
    public static class ConfigValue<T> {
        private final ForgeConfigSpec spec;
        private final List<String> path;

        ConfigValue(ForgeConfigSpec spec, List<String> path) {
            this.spec = spec;
            this.path = path;
        }

        public T get() {
            // Forge's ConfigValue caches the value until the config reloads and throws
            // IllegalStateException when read before loading; this stub reads on every call and
            // gives a NullPointerException before setConfig.
            return spec.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ForgeConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ForgeConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ForgeConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }
}
