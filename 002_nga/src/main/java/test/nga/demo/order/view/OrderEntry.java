/*
 * Form model for one order: init obtains an OrderStorage, edit loads the stored order matching
 * this entry and copies it in, and submit saves this entry's fields. init must run before edit or
 * submit.
 */
package test.nga.demo.order.view;

import nga.servlet.ServiceInfo;

import test.nga.demo.order.Order;
import test.nga.demo.order.dao.OrderStorage;

/**
 * オーダー表示／編集のためのモデルクラスです。
 */
public class OrderEntry extends Order
{

    @Override
    public void init(ServiceInfo info)
    {
        // This check keeps a single storage instance when init is called again.
        if (storage == null) {
            storage = info.newInstance(OrderStorage.class);
        }
    }

    /**
     * オーダーの編集画面を表示させます。
     */
    public void edit(ServiceInfo info) throws Exception
    {
        Order order = storage.find(this);
        if (order == null) {
            // Only a message key is set when nothing is found, so the entry keeps its submitted
            // values.
            info.setErrorMessage("msg.order_is_not_found");
        } else {
            updateBy(order);
        }
    }

    /**
     * フォームの入力データを保存します。
     */
    public void submit() throws Exception
    {
        storage.store(this);
    }

    private OrderStorage storage;

}
