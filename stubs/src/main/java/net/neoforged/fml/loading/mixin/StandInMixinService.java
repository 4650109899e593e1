// Stand-in for the Mixin service a loader provides (ModLauncher's on NeoForge): the one application class loader.
package net.neoforged.fml.loading.mixin;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.service.mojang.LoggerAdapterLog4j2;
import org.spongepowered.asm.util.IConsumer;

/**
 * Serves Mixin from the system class loader: class lookups, class bytes and resources all go to
 * it, and no transformer provider, class tracker, audit trail or platform agent is reported. The
 * phase consumer Mixin passes to wire is kept until unwire, so enterDefaultPhase works only
 * between the two.
 */
public class StandInMixinService extends MixinServiceAbstract {
    static final String NAME = "StandIn";

    private final ClassLoader loader = ClassLoader.getSystemClassLoader();
    private final IClassProvider classProvider = new StandInClassProvider(this.loader);
    private final IClassBytecodeProvider bytecodeProvider = new StandInBytecodeProvider(this.loader);
    private final IContainerHandle primaryContainer = new ContainerHandleVirtual(NAME);
    private IConsumer<MixinEnvironment.Phase> phaseConsumer;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this.classProvider;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this.bytecodeProvider;
    }

    /** No other transformers run here: Mixin's is the only one. */
    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return this.primaryContainer;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return this.loader.getResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterLog4j2(name);
    }

    /** Mixin hands the service the way to move it through its phases; the agent takes it to DEFAULT. */
    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        this.phaseConsumer = phaseConsumer;
    }

    @Override
    public void unwire() {
        super.unwire();
        this.phaseConsumer = null;
    }

    void enterDefaultPhase() {
        if (this.phaseConsumer == null) {
            throw new IllegalStateException("Mixin has not wired its phases to the service");
        }
        this.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
    }

    /** The transformer Mixin offered when it booted (its IMixinTransformerFactory). */
    IMixinTransformer createTransformer() {
        IMixinTransformerFactory factory = getInternal(IMixinTransformerFactory.class);
        if (factory == null) {
            throw new IllegalStateException("Mixin offered no transformer factory");
        }
        return factory.createTransformer();
    }
}
