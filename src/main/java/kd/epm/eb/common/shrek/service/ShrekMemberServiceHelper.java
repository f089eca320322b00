package kd.epm.eb.common.shrek.service;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/** The members of the data sets' cubes (OLAP engine). */
public class ShrekMemberServiceHelper {

    /** Updates the members in the data sets' cubes, one by one. */
    public static void updateCubeMembers(Model model, List<Dataset> datasets, String dimNumber, List<Member> members, ShrekConfig config) {
        for (Member member : members) {
            ShrekOlapServiceHelper.updateCubeMember(model, datasets, dimNumber, member, config);
        }
    }
}
