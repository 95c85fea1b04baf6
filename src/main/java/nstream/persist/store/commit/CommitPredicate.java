/*
 * Decides, from the pending commit size in bytes, whether a commit should run now.
 */
package nstream.persist.store.commit;

@FunctionalInterface
public interface CommitPredicate {

  boolean triggerCommit(long commitSizeBytes);

}
