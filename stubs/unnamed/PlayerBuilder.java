/*
 * Stand-in part of the playback engine behind RadioPlayer: what the engine is built from. The
 * stand-in renders nothing, so the renderers factory is not kept, and it buffers nothing, so the
 * load control is not used.
 */
package unnamed;

import android.content.Context;

public final class PlayerBuilder {
    final Context context;
    public FixedSupplier sourceFactorySupplier;
    public FixedSupplier loadControlSupplier;
    public boolean built;

    public PlayerBuilder(Context context, TaggedCallback renderersFactory) {
        this.context = context;
    }
}
