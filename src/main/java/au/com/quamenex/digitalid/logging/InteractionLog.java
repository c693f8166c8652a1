package au.com.quamenex.digitalid.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The interactions recorded on one thread, in the order they happened.
 */
public class InteractionLog {

  private final List<Interaction> interactions = new ArrayList<>();

  public void addInteraction(Interaction interaction) {
    interactions.add(interaction);
  }

  public List<Interaction> getInteractions() {
    return Collections.unmodifiableList(interactions);
  }
}
