/*
 * Turns a service's group code list into OfferCategory objects whose code and name come from each
 * pick-list entry. Products are left empty for the caller to fill.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.util.SpinnerItem;
import app.util.WebServiceClient;

/**
 * Builds the empty offer groups of a service from its groups code list (labels from ListCode).
 */
public class CategoryListBuilder {
    public List<OfferCategory> buildCategories(String title, String serviceId) {
        List<OfferCategory> categories = new ArrayList<>();
        String list = WebServiceClient.repository.getGroupsCodeList(serviceId);
        // A missing code list or a null item list both yield an empty result, never null.
        List<SpinnerItem> groups = list == null ? null : WebServiceClient.repository.getListCodeItems(list);
        if (groups != null)
            for (SpinnerItem group : groups) {
                // Each category starts with no products, not expanded, and color 0.
                OfferCategory category = new OfferCategory();
                category.setCode(group.getId());
                category.setName(group.getText());
                categories.add(category);
            }
        return categories;
    }
}
