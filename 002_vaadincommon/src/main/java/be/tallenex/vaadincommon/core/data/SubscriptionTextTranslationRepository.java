/*
 * Looks up and removes translations for one object, which is identified by its target kind
 * together with its id.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;

public interface SubscriptionTextTranslationRepository extends AbstractRepository<SubscriptionTextTranslation> {
  List<SubscriptionTextTranslation> findByTargetAndTargetId(SubscriptionTextTarget target,
                                                            Long targetId);

  /**
   * Removes every translation stored for the given target kind and id, in all locales.
   */
  void deleteByTargetAndTargetId(SubscriptionTextTarget target, Long targetId);
}
