/*
 * Empty abstract base class with only a no-argument constructor.
 */
package au.net.dorledor.cinemasign;

public abstract class BaseEntity {

    public BaseEntity() {
    }
}
