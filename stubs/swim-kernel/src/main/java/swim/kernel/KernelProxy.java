// Stand-in for the host's kernel base: the host sets the stage, and a kernel hands on what it does
// not handle to the next kernel, of which the stand-in has none.
package swim.kernel;

import swim.concurrent.Stage;
import swim.store.StoreBinding;
import swim.store.StoreDef;
import swim.structure.Item;

public abstract class KernelProxy {

  private Stage stage;

  public double kernelPriority() {
    return 0.0;
  }

  public StoreDef defineStore(Item storeConfig) {
    return null;
  }

  public StoreBinding createStore(StoreDef storeDef, ClassLoader classLoader) {
    return null;
  }

  public void didStop() {
  }

  public Stage stage() {
    return this.stage;
  }

  public void setStage(Stage stage) {
    this.stage = stage;
  }

}
