package com.prilalio.painttester.shop;

/**
 * An item in the cart. Contains a {@link com.prilalio.painttester.shop.CartItem.ProductId} and the
 * quantity.
 */
class CartItem {
    /**
     * Unique identifier and type of the product. Walmart items are identified by
     * their Walmart IDs and 3rd party items by their UPCs.
     */
    static public class ProductId {
        final String id;
        final ItemType type;

        /**
         * Create a product descriptor.
         *
         * @param id ID of the item as string.
         * @param type Type of the id.
         */
        public ProductId(String id, ItemType type) {
            // Ids are trimmed, so " 123" and "123" are equal. A null id throws here.
            this.id = id.trim();
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProductId productId = (ProductId) o;

            // The same id with a different type is a different product. hashCode uses the same two
            // fields.
            return id.equals(productId.id) && type == productId.type;
        }

        @Override
        public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + type.hashCode();
            return result;
        }
    }

    /** Id type. */
    public enum ItemType {
        /**
         * Id corresponding to a Walmart Item.
         */
        WALMART_ID,

        /**
         * Id corresponding to a third party Item. UPC is defined as the 12-digit Universal
         * Product Code.
         */
        UPC
    }

    final ProductId product;
    final int quantity;

    /**
     * Create an item in a cart.
     *
     * @param product Unique and type of the product.
     * @param quantity If quantity is less than 1, we will set this to 1.
     */
    public CartItem(ProductId product, int quantity) {
        this.product = product;
        // Zero or negative quantities, such as -3, become 1. The notice is logged only when
        // ShopLog is enabled.
        if (quantity <= 0) {
            ShopLog.log("WalmartBuyButton", "Quantity provided for item : {" +
                    product.id + ", " + product.type + "} being less than 1, is defaulted to 1");
            this.quantity = 1;
        } else {
            this.quantity = quantity;
        }
    }
}
