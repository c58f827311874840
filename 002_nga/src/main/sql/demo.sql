-- The demo app's tables, with two orders to open. Loading it again keeps the rows there are.
CREATE TABLE IF NOT EXISTS orders (
	orderId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	customerName VARCHAR(100),
	orderDate DATE
);

CREATE TABLE IF NOT EXISTS order_detail (
	orderId INT NOT NULL,
	lineNo INT NOT NULL,
	itemName VARCHAR(100),
	quantity INT NOT NULL,
	PRIMARY KEY (orderId, lineNo)
);

INSERT IGNORE INTO orders (orderId, customerName, orderDate) VALUES
	(1, 'Alice', '2026-12-01'),
	(2, 'Bob', '2026-12-02');

INSERT IGNORE INTO order_detail (orderId, lineNo, itemName, quantity) VALUES
	(1, 1, 'Pencil', 10),
	(1, 2, 'Notebook', 3),
	(2, 1, 'Eraser', 5);
