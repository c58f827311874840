/*
 * One line of an order: its order id, line number, item name and quantity. All but the item name
 * are primitive ints, so an unset field reads as 0 rather than null.
 */
package test.nga.demo.order;

/**
 * オーダーの明細行です。
 */
public class OrderDetail
{

    public int getOrderId()
    {
        return orderId;
    }

    public void setOrderId(int orderId)
    {
        this.orderId = orderId;
    }

    public int getLineNo()
    {
        return lineNo;
    }

    public void setLineNo(int lineNo)
    {
        this.lineNo = lineNo;
    }

    public String getItemName()
    {
        return itemName;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public int getQuantity()
    {
        return quantity;
    }

    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    private int orderId;

    private int lineNo;

    private String itemName;

    private int quantity;

}
