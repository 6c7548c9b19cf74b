// Lets tag technologies connect, close and answer isConnected through the tag's own INfcTag, as
// the framework does, in place of Robolectric's shadow that only keeps a flag (so the stand-in
// tag, a device, is reached the way a real one is). Named in robolectric.properties.
package example

import org.robolectric.annotation.Implements

@Implements(className = "android.nfc.tech.BasicTagTechnology")
class RealTagTechnology
