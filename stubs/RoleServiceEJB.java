// Stand-in for the PDM application's role service, which can't be had here: only the three methods
// that the hotfix annotates, with plain bodies and no annotations, so that a sample ear can be built.
package com.rennerix.pdm.userservice;

public class RoleServiceEJB {

    public String create(String name) {
        return name;
    }

    public String update(String name) {
        return name;
    }

    public void updateRoleUsers(String role, String... users) {
    }
}
