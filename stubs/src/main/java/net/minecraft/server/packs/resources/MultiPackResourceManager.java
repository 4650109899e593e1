// Stand-in for Minecraft's MultiPackResourceManager: the data/ folders of the loaded packs (here each mod's classpath entry).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final String type;
    private final List<Path> packRoots;

    /**
     * @param type      "data" for server data, "assets" for client resources
     * @param packRoots the root of each pack (a folder, or the root of a jar's file system); later packs win
     */
    public MultiPackResourceManager(String type, List<Path> packRoots) {
        this.type = type;
        this.packRoots = List.copyOf(packRoots);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path root : packRoots) {
            Path typeDir = root.resolve(type);
            if (!Files.isDirectory(typeDir)) continue;
            try (Stream<Path> namespaces = Files.list(typeDir)) {
                for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = fileName(namespaceDir);
                    Path base = namespaceDir.resolve(path);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                            String rest = namespaceDir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, rest);
                            if (filter.test(id)) {
                                found.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A listing error here ends the whole call, while the game logs it and goes on
                // with the other packs.
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    private static String fileName(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
