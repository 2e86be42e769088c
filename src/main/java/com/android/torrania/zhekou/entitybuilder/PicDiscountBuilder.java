/*
 * Parses an XML reply with SAX into a Discount, a Shop and three reply-level strings: return code,
 * mobile and point. build feeds the bytes of the string to an inner handler whose callbacks write
 * straight into the enclosing builder's fields. startDocument creates fresh Discount and Shop
 * objects, startElement and endElement track the element currently open, and characters routes
 * text to a field by that element's name. The getters read the result after build.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Discount;
import com.android.torrania.zhekou.entity.Shop;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * 图片中获取打折信息解析器
 *
 */
public class PicDiscountBuilder {
	/**
	 * Null until a document starts parsing; each build replaces both this and the discount.
	 */
	private Shop shop;
	private Discount discount;
	private String retCode;
	private String mobile;
	private String point;
	/**
	 * Name of the currently open element, or null between a closing tag and the next opening tag.
	 */
	private String preNode;
	
	public void build(String xmlStr) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {

			SAXParser parser = factory.newSAXParser();
			DefaultHandler handler = new PicDiscountHandler();
			InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes());

			// Parser errors are printed and swallowed; the fields keep whatever the callbacks set
			// before the failure.
			parser.parse(inputStream, handler);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private class PicDiscountHandler extends DefaultHandler {
		
		/**
		 * 不加载外部实体
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Any external entity reference resolves to empty content, so the parser reads nothing
			// from outside the string.
			return new InputSource(new StringReader(""));
		}
		
		/**
		 * 解析document文档开始
		 */
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			discount = new Discount();
			shop = new Shop();
		}
		
		/**
		 * 解析document文档结束
		 */
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}
		
		/**
		 * 得到标签开始位置
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			// Text is routed by the name of the last opened element, taken from qName: the default
			// factory is not namespace aware, so localName is empty.
			preNode = qName;
		}
		
		/**
		 * 得到标签结束位置
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			// Clearing the name keeps text after a closing tag, such as indentation between
			// elements, from being written into the last field.
			preNode = null;
		}
		
		/**
		 * 解析表签中间属性值
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Only the text delivered in this call is used, and each match overwrites its field.
			String tagValue = new String(ch, start, length);

			/**
			 * reqdata标签中的属性
			 */
			if ("retcode".equals(preNode)) {   // 返回码
				retCode = tagValue;
			} else if ("mobile".equals(preNode)) {// 手机号
				mobile = tagValue;
			} else if ("point".equals(preNode)) { // 积分
				point = tagValue;
			}
			/**
			 * discount标签 中的属性
			 */
			else if ("id".equals(preNode)) { // ID
				// The text must be a whole integer, since Integer.parseInt throws
				// NumberFormatException otherwise.
				discount.setId(Integer.parseInt(tagValue));
			} else if ("name".equals(preNode)) { // 打折信息名称
				discount.setName(tagValue);
			} else if ("content".equals(preNode)) { // 打折详细信息
				discount.setDescription(tagValue);
			} else if ("endtime".equals(preNode)) { // 打折截止日期
				discount.setEndtime(tagValue);
			} else if ("code".equals(preNode)) { // 验证码
				discount.setCode(tagValue);
			} else if ("vip".equals(preNode)) {  // vip
				discount.setVip(Integer.parseInt(tagValue));
			}
			/**
			 * shop 标签
			 */
			else if ("shopid".equals(preNode)) { // ID
				shop.setId(Integer.parseInt(tagValue));
			} else if ("shopname".equals(preNode)) { // 商铺名称
				shop.setName(tagValue);
			} else if ("shopphone".equals(preNode)) { // 商铺电话
				shop.setPhone(tagValue);
			} else if ("shoppaddress".equals(preNode)) { // 商铺地址
				shop.setAddress(tagValue);
			}
		}
		
	}

	public Discount getDiscount() {
		return discount;
	}

	public Shop getShop() {
		return shop;
	}
	
	public String getRetCode() {
		return retCode;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPoint() {
		return point;
	}

}
