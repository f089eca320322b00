package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ebBusiness.template.multilang.entity.TemplateTitleLangCoreDto;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;

/**
 * The dynamic titles of a fixed template's areas in each language (eb_template_titlelang: model,
 * template, titlerange, langnumber, prefix, suffix): a title's prefix and suffix as the user's
 * language gives them.
 */
public class TemplateTitleHelper {

    static final String ENTITY = "eb_template_titlelang";

    /** The template's titles in the user's language, by title range. */
    public static Map<String, TemplateTitleLangCoreDto> getMultiLangFixTemplateDynTitleMap(Long modelId, Long templateId) {
        Map<String, TemplateTitleLangCoreDto> titles = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "titlerange,prefix,suffix",
                new QFilter("model", "=", modelId).and("template", "=", templateId).and("langnumber", "=", Lang.get().name()).toArray())) {
            titles.put(row.getString("titlerange"), new TemplateTitleLangCoreDto(row.getString("titlerange"),
                    row.getString("prefix"), row.getString("suffix")));
        }
        return titles;
    }

    /** Gives the titles the prefix and suffix of their translation, where the map has one. */
    public static void updateMultiLangFixTemplateDynTitle(List<FixTemplateDynTitle> titles, Map<String, TemplateTitleLangCoreDto> multiLangTitles) {
        if (titles == null || multiLangTitles == null || multiLangTitles.isEmpty()) {
            return;
        }
        for (FixTemplateDynTitle title : titles) {
            TemplateTitleLangCoreDto translated = multiLangTitles.get(title.getTitleRange());
            if (translated != null) {
                title.setTitlePrefix(translated.getPrefix());
                title.setTitleSuffix(translated.getSuffix());
            }
        }
    }
}
