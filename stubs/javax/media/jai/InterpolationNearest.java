/*
 * Stand-in for JAI's javax.media.jai.InterpolationNearest (Java Advanced Imaging, not served by
 * Maven Central or Debian): only marks nearest-neighbour sampling for JAI.create("scale", ...).
 */
package javax.media.jai;

/**
 * Empty here, unlike JAI's class, which extends Interpolation.
 */
public class InterpolationNearest {
}
