// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.ecore.EObject;

public interface PortModifier extends EObject {

	default boolean isService() { return Reflective.get(this, "service"); }
	default void setService(boolean value) { Reflective.set(this, "service", value); }
	default boolean isBehavior() { return Reflective.get(this, "behavior"); }
	default void setBehavior(boolean value) { Reflective.set(this, "behavior", value); }
	default boolean isNotify() { return Reflective.get(this, "notify"); }
	default void setNotify(boolean value) { Reflective.set(this, "notify", value); }
	default boolean isUnwired() { return Reflective.get(this, "unwired"); }
	default void setUnwired(boolean value) { Reflective.set(this, "unwired", value); }
	default boolean isPublish() { return Reflective.get(this, "publish"); }
	default void setPublish(boolean value) { Reflective.set(this, "publish", value); }
	default boolean isSubscribe() { return Reflective.get(this, "subscribe"); }
	default void setSubscribe(boolean value) { Reflective.set(this, "subscribe", value); }
}
