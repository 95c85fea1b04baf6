/*
 * Builds a ValueConsumer that writes a Value in Recon structure form into a buffer the consumer is
 * given. The result is Done when the whole value fit, Overflow when the writer stopped without
 * finishing or failing, and a StoreException wraps any writer error.
 */
package nstream.persist.store.state;

import nstream.persist.rocksdb.ValueConsumer;
import nstream.persist.rocksdb.WriteResult;

import swim.api.store.StoreException;
import swim.codec.Binary;
import swim.codec.Writer;
import swim.recon.Recon;
import swim.structure.Value;

final class Ser {

  private Ser() {
  }

  static ValueConsumer writeValue(Value value) {
    // A null value is rejected when the consumer is built, not later when it runs.
    if (value == null) {
      throw new NullPointerException("The value to serialize must not be null.");
    } else {
      return buffer -> {
        final Writer<?, ?> out = Recon.structureWriter()
            .writeValue(Binary.outputBuffer(buffer), value);
        if (out.isDone()) {
          return WriteResult.Done;
        } else if (out.isError()) {
          final Throwable cause = out.trap();
          throw new StoreException("Serializing value failed.", cause);
        } else {
          return WriteResult.Overflow;
        }
      };
    }
  }

}
