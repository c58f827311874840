/*
 * Saves an order with one upsert on the orders table, and loads an order together with its details
 * through two named queries kept in an XML resource. Each method ends by closing the connection in
 * a finally block, so it is released even when a query throws. The details query runs only when
 * the order lookup returned a row, and store commits only after its update succeeds.
 */
package test.nga.demo.order.dao;

import java.sql.SQLException;

import nga.sql.DuplicatedException;
import nga.sql.RDB;
import nga.sql.SQL;
import nga.sql.XSQL;

import test.nga.demo.order.Order;

public class OrderStorage
{

    /**
     * 指定されたオーダーを保存します。
     */
    public void store(Order order) throws DuplicatedException, SQLException
    {
        try {
            // A new order id inserts the row; an existing one saves over it.
            SQL.createUpdater("insert into orders (orderId, customerName, orderDate)"
                    + " values (@orderId@, @customerName@, @orderDate@) on duplicate key update"
                    + " customerName = values(customerName), orderDate = values(orderDate)").execute(order);
            // Commit runs only when execute did not throw, so a failed upsert is never committed.
            RDB.commit();
        } finally {
            RDB.close();
        }
    }

    /**
     * 条件に指定されたオーダーを検索します。
     */
    public Order find(Order param) throws SQLException
    {
        try {
            Order order = XSQL.find(SQL_ID_ORDER, param, param);
            if (order != null) {
                // The details are looked up with the stored order rather than the search
                // parameter, so their keys come from the row that was found.
                order.setDetail(XSQL.find(SQL_ID_ORDER_DETAIL, order));
            }
            return order;
        } finally {
            RDB.close();
        }
    }

    /**
     * The value is a resource path followed by the id of a query in that file.
     */
    private static final String SQL_ID_ORDER =
            "test/nga/demo/order/dao/OrderStrage.xml#find-order";

    private static final String SQL_ID_ORDER_DETAIL =
            "test/nga/demo/order/dao/OrderStrage.xml#find-order-detail";

}
