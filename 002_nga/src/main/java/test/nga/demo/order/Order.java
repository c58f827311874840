/*
 * Screen model of one order: id, customer name, date and detail lines. init is an empty hook
 * taking the ServiceInfo, and updateBy copies another order's properties into this one.
 */
package test.nga.demo.order;

import java.sql.Date;
import java.util.List;

import nga.servlet.ServiceInfo;

/**
 * オーダーの画面モデルです。
 */
public class Order
{

    /**
     * 画面を開く時に呼ばれます。
     */
    public void init(ServiceInfo info)
    {
    }

    /**
     * 指定されたオーダーの内容をこのオーダーに写します。
     */
    public void updateBy(Order order)
    {
        // Copies all four properties through the setters; the detail list is the same list object
        // as the source's, not a copy.
        setOrderId(order.getOrderId());
        setCustomerName(order.getCustomerName());
        setOrderDate(order.getOrderDate());
        setDetail(order.getDetail());
    }

    public Integer getOrderId()
    {
        return orderId;
    }

    public void setOrderId(Integer orderId)
    {
        this.orderId = orderId;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public Date getOrderDate()
    {
        return orderDate;
    }

    public void setOrderDate(Date orderDate)
    {
        this.orderDate = orderDate;
    }

    public List<OrderDetail> getDetail()
    {
        return detail;
    }

    public void setDetail(List<OrderDetail> detail)
    {
        this.detail = detail;
    }

    /**
     * Integer rather than int, so an order can have no id yet.
     */
    private Integer orderId;

    private String customerName;

    private Date orderDate;

    /**
     * List of OrderDetail lines; null until set.
     */
    private List<OrderDetail> detail;

}
