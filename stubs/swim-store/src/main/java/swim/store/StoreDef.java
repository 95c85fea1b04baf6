// Stand-in for the host's store definition, which a kernel reads from config.
package swim.store;

public interface StoreDef {
}
