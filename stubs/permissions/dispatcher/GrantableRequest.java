// Stand-in for the PermissionsDispatcher runtime (com.github.hotchemi:permissionsdispatcher), not
// served: a request that is run once its permissions are granted.
package permissions.dispatcher;

public interface GrantableRequest {

    void grant();
}
