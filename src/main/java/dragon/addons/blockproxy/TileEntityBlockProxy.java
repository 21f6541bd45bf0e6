package dragon.addons.blockproxy;

/**
 * The block proxy's tile. InterfaceInjector makes it implement every registered API interface,
 * forwarding each call to the linked object. No branches here: the transformer recomputes all frames.
 */
public class TileEntityBlockProxy {

    private Object linked;

    public Object getLinked() {
        return linked;
    }

    public void setLinked(Object linked) {
        this.linked = linked;
    }
}
