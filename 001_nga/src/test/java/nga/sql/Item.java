/*
 * Bean for rows of the test table (id, name, price), also used as the parameter object of searches
 * and calls. minPrice is not a column: it carries a lower price bound to searches and receives the
 * out value of the add procedure.
 */
package nga.sql;

/**
 * A row of nga_test_item, and the conditions of a search for rows.
 */
public class Item {
	private Integer id;

	private String name;

	private Integer price;

	private Integer minPrice;

	public Item() {
	}

	public Item(Integer id, String name, Integer price) {
		this.id = id;
		this.name = name;
		this.price = price;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public Integer getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(Integer minPrice) {
		this.minPrice = minPrice;
	}
}
